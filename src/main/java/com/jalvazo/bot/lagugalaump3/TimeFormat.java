package com.jalvazo.bot.lagugalaump3;

import java.util.Locale;

/**
 * Formats track positions and durations.
 */
final class TimeFormat {

	/**
	 * @return The time as minutes and seconds, for example 65000 gives "1:05"
	 */
	static String format(long millis) {

		long seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
