package com.jalvazo.bot.lagugalaump3;

import android.widget.Toast;

/**
 * Implementation of toast message runnable.
 */
final class Audio547394$19 implements Runnable {

    final Audio547394 audio;

    Audio547394$19(final Audio547394 audio) {
        this.audio = audio;
    }
    /**
     * Removes the waiting dialog and shows that track info could not be obtained.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // No track info fields change and showDialog(2) is not called. Only a toast is shown.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
