package com.jalvazo.bot.lagugalaump3;

/**
 * Fills the track info fields for one item and replaces dialog 3 with dialog 2.
 */
final class Audio489479$17 implements MetadataListener {
	final Audio489479 audio/*outer*/;
	final AudioItem item;
	Audio489479$17(final Audio489479 a, final AudioItem i) {audio = a; item = i; }

	@Override
	public final void onMetadataLoaded(final Metadata md) {
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, never null.
		if (md != null) {
			audio.trackInfoArtist = md.artist;
			audio.trackInfoAlbum = md.album;
			audio.trackInfoYear = md.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";			
		}
		audio.trackInfoComment = "";
		audio.trackInfoSource = item.source;
		audio.updateTrackInfoDialog();
		// The ready flag is set only after the dialog contents have been updated.
		audio.trackInfoReady = true;
		audio.cancelTrackInfoTimeout();
		audio.showDialog(2);
	}

}
