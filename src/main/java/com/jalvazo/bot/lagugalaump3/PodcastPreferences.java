package com.jalvazo.bot.lagugalaump3;

import android.content.Context;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {

	/**
	 * @return The player type; the app has no setting for it, so it is always STREAM
	 */
	static PlayerType getPlayerType(Context context) {

		return PlayerType.STREAM;
	}
}
