package com.welvirex.lagurohani;

/**
 * Stand-in for the app's ad manager, which drove an outside ad network's banners and
 * interstitials. Ads are not rebuilt: no ad is loaded or shown, and every call does nothing.
 */
public class AdManager {

	/** An interstitial's follow-up action has run, or its ad was closed or finished. */
	public static void onInterstitialHandled() {
	}

	/** Shows a banner ad in the screen's container (Audio309223); nothing is shown. */
	public static void showBanner(android.app.Activity activity, android.widget.LinearLayout container) {
	}

	/** Resumes the ads after the screen comes back (Audio309223); nothing to resume. */
	public static void resume() {
	}
}
