package com.jalvazo.bot.lagugalaump3;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; each may be null when the track has no such tag.
 */
final class Metadata {

	final String title;
	final String album;
	final String artist;
	final String year;

	/** Reads the tags of the source set on the retriever. */
	Metadata(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
