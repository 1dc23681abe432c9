package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

	private DisplayUtils() {
	}

	/**
	 * True when the configuration's screen size is large or bigger.
	 */
	static boolean isLargeScreen(Context context) {
		// Only the size bits are kept; the size constants rise from small to xlarge, so xlarge
		// also counts as large.
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's width in pixels.
	 */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
