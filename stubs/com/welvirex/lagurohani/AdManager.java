package com.welvirex.lagurohani;

/**
 * Stand-in for the app's ad manager, which drove an outside ad network's banners and
 * interstitials. Ads are not rebuilt: no ad is loaded or shown, and every call does nothing.
 */
public class AdManager {

	/** An interstitial's follow-up action has run, or its ad was closed or finished. */
	public static void onInterstitialHandled() {
	}

	/** A banner would be loaded into the screen's ad layout (null when it has none); none is. */
	public static void loadBanner(android.app.Activity activity, android.widget.LinearLayout adLayout) {
	}

	/** The banners would be refreshed when a screen restarts; there are none. */
	public static void refresh() {
	}
}
