package com.welvirex.lagurohani;

/**
 * Stand-in for the ad network glue's AdState: when an interstitial's follow-up action runs
 * (InterstitialHelperBase.getAdState). Ads are not rebuilt; only the constants are kept.
 */
public class AdState {
	public static final int RUN_BEFORE_SHOW = 0;
	public static final int RUN_AFTER_SHOW = 1;
	public static final int RUN_ON_CLOSE = 2;
	public static final int RUN_ON_CLOSE_OR_FINISH = 3;
}
