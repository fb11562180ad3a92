package com.welvirex.lagurohani;

/**
 * Stand-in for the app's ad manager, which drove an outside ad network's banners and
 * interstitials. Ads are not rebuilt: no ad is loaded or shown, and every call does nothing.
 */
public class AdManager {

	/** An interstitial's follow-up action has run, or its ad was closed or finished. */
	public static void onInterstitialHandled() {
	}

	/** A screen's banner would be loaded into layout (which may be null): nothing is shown. */
	public static void loadBanner(android.app.Activity activity, android.widget.LinearLayout layout) {
	}

	/** A screen came back (onRestart) and its ads would be refreshed: nothing to do. */
	public static void refresh() {
	}
}
