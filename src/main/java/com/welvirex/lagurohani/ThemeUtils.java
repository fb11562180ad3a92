/*
 * Reads theme attributes through a one-entry TypedArray and derives a control colour from a
 * background by brightness or by blending. All methods are static and keep no state.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screen's theme and of its toolbar theme (the style R.attr.toolbar_theme names),
 * used to tint the music controls.
 */
public class ThemeUtils {

	/** The colour an attribute of the context's theme holds, 0 when unset. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		// Recycled once read, since TypedArrays come from a shared pool.
		values.recycle();
		return color;
	}

	/** The resource (a style) an attribute of the context's theme names, 0 when unset. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/** The toolbar colour (colorPrimary) of the context's theme with the style themeResId applied. */
	public static int getPrimaryColor(Context context, int themeResId) {
		// The wrapper applies themeResId over the context's theme, so the toolbar style's
		// colorPrimary wins where it sets one.
		return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/** The colour drawn on a background: light on a dark one, dark on a light one. */
	public static int colorOf(int background) {
		// Weighted brightness from 0 to 255: for pure yellow 0.299*255 + 0.587*255 is about 226,
		// at least 160, so the result is dark.
		double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background)
				+ 0.114 * Color.blue(background);
		return luminance < 160 ? 0xDFFFFFFF : 0xDF000000;
	}

	/** The active colour dimmed halfway towards the background, for controls that are off. */
	public static int getInactiveColor(int background, int activeColor) {
		return ColorUtils.blendARGB(activeColor, background, 0.5f);
	}
}
