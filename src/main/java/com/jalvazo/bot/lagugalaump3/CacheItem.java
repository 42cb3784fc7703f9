package com.jalvazo.bot.lagugalaump3;

import java.io.Serializable;

/**
 * One entry of the audio cache, keyed by the source URI in AudioCacheMap. Serializable, so the
 * saver and loader can write and read a map's entries.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transfer states are set by AudioCacheService, playback states by the screens' cache sync
     * tasks. READY is idle: nothing in transfer and no playback mark.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status state = Status.READY;
    /** Set once the file at fileName holds the whole download. */
    public boolean downloaded;
    /** Absolute path of the cached file, as made by AudioCacheMap.createPath. */
    public String fileName = "";
    /** Saved playback position, reset by the screens' Rewind. */
    public int progress;

    /** A fresh idle entry, for URIs that have none. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
