package com.jalvazo.bot.lagugalaump3;

/**
 * What a client bound to AudioCacheService (through LocalBinder) may ask of the cache. Keys are
 * the tracks' source URIs.
 */
public interface ServiceHandle {

    /** Told of every status change of a cache entry. */
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setStatus(String fromUri, CacheItem.Status status);

    void setAvailable(String fromUri, boolean available);

    /** Stores the playback position to resume the track at. */
    void setPlaybackPosition(String fromUri, int progress);

    /** Downloads the track into the cache, in the background; false when it cannot start. */
    boolean download(String fromUri);

    /** Merges the cache file key into the current map, then deletes that file. */
    void requestLoad(String key);

    /** Saves the current map under its key, then makes key the current cache file. */
    void switchFile(String key);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    /** Never null: an unknown URI gives an empty entry. */
    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    /** The cached file of a URI; a file name that is no key comes back as it is. */
    String getFilePath(String fromUri);
}
