/*
 * Shared, writable limits on bitmap width and height, 2048 pixels each until changed.
 */
package com.welvirex.lagurohani;

/** The largest bitmap the hardware canvas can draw, as MaxTextureSizeLinearLayout records it. */
public final class BitmapLimits {
	public static int maxWidth = 2048;
	public static int maxHeight = 2048;

	private BitmapLimits() {
	}
}
