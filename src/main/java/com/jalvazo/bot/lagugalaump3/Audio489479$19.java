package com.jalvazo.bot.lagugalaump3;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast. No track info fields are changed.
 */
final class Audio489479$19 implements Runnable {
	final Audio489479 audio;
	Audio489479$19(final Audio489479 a) {audio = a;}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
