/*
 * Supplies the base behaviour for the app's screens. onCreate first has the subclass set its
 * layout, then configures the support action bar from overridable hooks, and onPostCreate reports
 * theme colors through onToolbarSwatchReady with -1 for both values. Subclasses override the small
 * hooks (toolbar enabled, parent reachable, parent class names, analytics labels) rather than the
 * lifecycle methods. Up navigation restarts MainActivity only when isParentReachable allows it,
 * the same condition that shows the Up arrow.
 */
package com.welvirex.lagurohani;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/** Base of every screen: its content, its action bar and Up to the launcher. */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether the launcher lists an activity, so that Up can return to it. */
	public static class ParentReachability {
		/**
		 * Returns true only when the activity is an AndromoActivity, its getParentClassNamesArray
		 * result is non-null, and that array contains the activity's own class name. Any other
		 * activity, or a null array, gives false.
		 */
		public boolean isReachable(Activity activity, String themeFamily) {
			String[] parents = activity instanceof AndromoActivity
					? ((AndromoActivity) activity).getParentClassNamesArray() : null;
			return parents != null && Arrays.asList(parents).contains(activity.getClass().getName());
		}
	}

	/**
	 * The default analytics title is the current title text. String.valueOf turns a null title
	 * into the text "null" rather than throwing.
	 */
	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Null by default, which makes ParentReachability report false for any subclass that does not
	 * override this.
	 */
	public String[] getParentClassNamesArray() {
		return null;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Defaults to false, so the base class neither shows the Up arrow nor treats Home as Up.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * When this returns false, onCreate hides the action bar after the content has been set.
	 */
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The subclass sets its layout before getSupportActionBar is asked for the bar, so the
		// lookup runs against the finished content. The bar can still be null, and then every
		// action bar step is skipped.
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			if (!isToolbarEnabled())
				actionBar.hide();
			// The Up arrow follows isParentReachable, the same check onOptionsItemSelected uses,
			// so the arrow is shown exactly when Home is handled here.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No swatch is taken from an image here: -1 and -1 give the theme's colors.
		onToolbarSwatchReady(-1, -1);
	}

	/**
	 * Hook for subclasses. The base version ignores both colors.
	 */
	protected void onToolbarSwatchReady(int iconColor, int swatchColor) {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The extra parameters are ignored here. The call only forwards the menu to the framework's
	 * default handling.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP removes the activities above an existing MainActivity in the task, and
			// finish closes this screen, so Up lands on MainActivity with nothing stacked above
			// it.
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
