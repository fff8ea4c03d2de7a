package com.welsatix.acc;

import android.content.Context;

final class ScreenUtils {
	/**
	 * A tablet is a screen whose smallest width is at least 600dp.
	 */
	static boolean isTablet(Context context) {
		// The value is in dp, so it is independent of the screen density.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	static int getScreenWidth(Context context) {
		// This is in pixels, not dp, and follows the current orientation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
