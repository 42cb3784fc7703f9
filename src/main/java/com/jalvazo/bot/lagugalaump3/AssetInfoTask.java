package com.jalvazo.bot.lagugalaump3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, executed with the track's AssetFileDescriptor, which it
 * closes when done.
 */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, Metadata> {

	private final MetadataListener listener;

	AssetInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Metadata doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new Metadata(retriever);
		}
		catch (RuntimeException e) {
			// not a readable media file
			return null;
		}
		finally {
			try {
				retriever.release();
				afd.close();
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
