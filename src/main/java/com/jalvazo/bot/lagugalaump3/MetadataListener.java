package com.jalvazo.bot.lagugalaump3;

/**
 * Receives the tags AssetInfoTask and RemoteInfoTask read, on the UI thread.
 */
interface MetadataListener {

	/**
	 * @param metadata  the track's tags, or null when the track could not be read.
	 */
	void onInfoLoaded(Metadata metadata);
}
