package com.jalvazo.bot.lagugalaump3;

/**
 * Metadata listener showing track info.
 */
final class Audio547394$17 implements MetadataListener {

    final AudioItem item;
    final Audio547394 audio;

    Audio547394$17(final Audio547394 audio_, final AudioItem item_) {
        audio = audio_;
        item = item_;
    }
    /**
     * Displays any retrieved track info.
     *
     * @param metadata  retrieved metadata from media resource.
     */
    @Override
    public final void onMetadataRetrieved(final Metadata metadata) {

        audio.removeDialog(3);
        Audio547394.stopBlinking(audio);
        audio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year become empty, so values from an earlier track
        // are not shown.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = ""; // Ensures that previous shoutcast info is cleared.
        audio.trackInfoDescription = item.description;
        Audio547394.updateTrackInfoViews(audio);
        // The flag is set before resetPlaybackDisplay and showDialog(2) run.
        audio.showingTrackInfo = true;
        Audio547394.resetPlaybackDisplay(audio);
        audio.showDialog(2);

    }
}
