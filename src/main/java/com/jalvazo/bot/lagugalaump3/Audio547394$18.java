package com.jalvazo.bot.lagugalaump3;

/**
 * Overrides the runnable interface.
 */
final class Audio547394$18 implements Runnable {

    final AudioItem item;
    final Audio547394 audio;

    Audio547394$18(final Audio547394 audio_, final AudioItem item_) {
        audio = audio_;
        item = item_;
    }
    /**
     * Displays the item's title and description as track info.
     */
    @Override
    public final void run() {
        // Unlike the metadata listener, this resets the playback display before setting the
        // fields, and always clears artist, album and year.
        audio.removeDialog(3);
        Audio547394.stopBlinking(audio);
        Audio547394.resetPlaybackDisplay(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio547394.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
