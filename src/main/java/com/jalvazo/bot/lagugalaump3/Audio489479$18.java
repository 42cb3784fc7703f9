package com.jalvazo.bot.lagugalaump3;

/**
 * Shows dialog 2 with only title and source filled. This is the same end state as a null metadata
 * result, but here the timeout is cancelled before the fields are set.
 */
final class Audio489479$18 implements Runnable {
	final Audio489479 audio;
	final AudioItem item;
	Audio489479$18(final Audio489479 a, final AudioItem i) {audio = a; item = i;}
	@Override
	public final void run() {
			audio.removeDialog(3);
			audio.stopTrackInfoRequest();
			audio.cancelTrackInfoTimeout();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoComment = "";
			audio.trackInfoSource = item.source;
			audio.updateTrackInfoDialog();
			audio.trackInfoReady = true;
			audio.showDialog(2);		
	}
}
