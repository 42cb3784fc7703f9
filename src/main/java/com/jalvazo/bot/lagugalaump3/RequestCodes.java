package com.jalvazo.bot.lagugalaump3;

/**
 * Request codes for PendingIntents, different each time, so two PendingIntents never collapse
 * into one.
 */
final class RequestCodes {

	private static int last;

	static synchronized int next() {

		return ++last;
	}
}
