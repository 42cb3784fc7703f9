package com.jalvazo.bot.lagugalaump3;

/**
 * Passes stream info for one item to the activity and keeps only some progress messages.
 */
final class Audio489479$16 implements StreamInfoTask.ProgressListener {
	final Audio489479 audio;
	final AudioItem item;
	Audio489479$16(final Audio489479 a, final AudioItem i) {
		audio = a;
		item = i;
	}
	@Override
	public final void onInfoReceived(final ShoutcastInfo scinfo) {
		audio.showStreamInfo(item, scinfo);
	}
	@Override
	public final void onProgress(final String msg, final int msgtype) {
		// Only message types -3 and -1 are stored as the status message, and all others are
		// dropped.
		if (msgtype != -3 && msgtype != -1)
		{return;}
		audio.streamStatusMessage = msg;
	}
}
