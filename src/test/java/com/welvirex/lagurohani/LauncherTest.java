/*
 * Checks the launcher's list of screens and the screen it opens, the decode format Glide is
 * configured with, and how AspectRatioImageView sizes itself against an ancestor. launcherList is
 * also used by ScreensTest.
 */
package com.welvirex.lagurohani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	static ListView launcherList(MainActivity activity) {
		// Relies on the ListView being the first child of the content frame.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcherList(activity);
		// One row for each of the eleven screens.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.Audio309232_activity_title), list.getAdapter().getItem(9));
		// Each row is a bare TextView.
		View row = list.getAdapter().getView(9, null, list);
		assertEquals("Lagu Rohani 10", ((TextView) row).getText().toString());

		// Tapping position 9 must start the matching screen class.
		list.performItemClick(row, 9, 9);
		assertEquals("com.welvirex.lagurohani.Audio309232",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void glideDecodesArgb8888() throws Exception {
		// getDecodeFormat is not public, so it is read through reflection from the app's
		// configured Glide instance.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawableInsideAFractionOfItsAncestor() {
		// Both dimensions are limited, measured against the ancestor with id content, at half that
		// ancestor's width.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet()
						.addAttribute(R.attr.aspectRatioMode, "width|height")
						.addAttribute(R.attr.parentId, "@android:id/content")
						.addAttribute(R.attr.widthRatio, "0.5")
						.build());
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		// The 400 x 400 ancestor makes half its width 200 px.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);

		// AT_MOST 1000 leaves the parent spec loose, so only the ancestor fraction limits the
		// size. The 200 x 100 bitmap fits a 200 px width and keeps its 2:1 ratio, which gives 200
		// x 100.
		int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		view.measure(spec, spec);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
