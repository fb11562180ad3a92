package com.welvirex.lagurohani;

/**
 * Stand-in for the app's ad manager, which drove an outside ad network's banners and
 * interstitials. Ads are not rebuilt: no ad is loaded or shown, and every call does nothing.
 */
public class AdManager {

	/** An interstitial's follow-up action has run, or its ad was closed or finished. */
	public static void onInterstitialHandled() {
	}

	/** A screen's content ad would load into this layout (Audio309233). */
	public static void load(android.content.Context context, android.widget.LinearLayout layout) {
	}

	/** The shown ads would be refreshed when a screen restarts (Audio309233). */
	public static void refresh() {
	}
}
