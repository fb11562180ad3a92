package com.welvirex.lagurohani;

/**
 * Stand-in for the app's ad manager, which drove an outside ad network's banners and
 * interstitials. Ads are not rebuilt: no ad is loaded or shown, and every call does nothing.
 */
public class AdManager {

	/** An interstitial's follow-up action has run, or its ad was closed or finished. */
	public static void onInterstitialHandled() {
	}

	/** Audio309225: a banner would be shown in layout (may be null); nothing is shown. */
	public static void attach(android.app.Activity activity, android.widget.LinearLayout layout) {
	}

	/** Audio309225: the banner would be reloaded; nothing is shown. */
	public static void refresh() {
	}
}
