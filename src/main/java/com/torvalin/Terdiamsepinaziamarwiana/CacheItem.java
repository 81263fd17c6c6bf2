/*
 * Serializable record of one URI's cache state, so it can be serialized together with the map that
 * holds it.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. filename is the item's key, its URI; path is the cached file.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        /**
         * Download states and playback states share this one status.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public final String filename;
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Empty, not null, until a file exists; AudioService treats an empty path as not cached.
     */
    public String path = "";
    public int size;
    public int position;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    /**
     * @return a new item with no key, not cached, status NONE
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
