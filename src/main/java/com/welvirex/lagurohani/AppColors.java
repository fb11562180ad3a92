/*
 * Reads theme data from the context's ApplicationInfo. getThemeName labels the app's own theme
 * with the app label and any other theme with its resource entry name.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The app's theme and the name it is shown under (the share text's fallback). */
public class AppColors {

	/** The theme of the app's manifest entry. */
	public static int getDefaultTheme(Context context) {
		// ApplicationInfo.theme is 0 when the manifest sets no application theme.
		return context.getApplicationInfo().theme;
	}

	/** The app's own name for its own theme, else the theme's resource name. */
	public static String getThemeName(Context context, int themeId) {
		ApplicationInfo info = context.getApplicationInfo();

		if (themeId == info.theme)
			return String.valueOf(info.loadLabel(context.getPackageManager()));

		// getResourceEntryName throws Resources.NotFoundException when themeId names no resource.
		return context.getResources().getResourceEntryName(themeId);
	}
}
