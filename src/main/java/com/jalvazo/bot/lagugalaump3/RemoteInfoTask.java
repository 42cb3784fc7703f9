package com.jalvazo.bot.lagugalaump3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream, executed with its url.
 */
final class RemoteInfoTask extends InfoLoadTask<String, Metadata> {

	private final MetadataListener listener;

	RemoteInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Metadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new Metadata(retriever);
		}
		catch (RuntimeException e) {
			// unreachable or not a readable media file
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Metadata metadata) {
		listener.onInfoLoaded(metadata);
	}
}
