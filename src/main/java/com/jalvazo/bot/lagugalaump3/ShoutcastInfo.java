package com.jalvazo.bot.lagugalaump3;

/**
 * A live stream's status as its Shoutcast v1 server reports it on /7.html.
 */
final class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero while the stream is online. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String songTitle;

	/** The arguments come in the order of the fields on the status page. */
	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
		int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The song playing now; never null. */
	String getSongTitle() {
		return songTitle;
	}

	/** The one "no stream info" instance: callers compare with it by reference. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}
}
