package com.jalvazo.bot.lagugalaump3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ad SDK, so no ad is loaded and the container
 * stays empty.
 */
final class AdController {

	/**
	 * Loads an ad into the container (which may be null).
	 */
	static void loadAd(Activity activity, LinearLayout container) {

	}

	/**
	 * Loads a new ad into the containers.
	 */
	static void refresh() {

	}
}
