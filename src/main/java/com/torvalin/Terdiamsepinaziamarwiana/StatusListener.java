/*
 * Declares the single callback through which a cache map reports each item's new status.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

/**
 * Told of every status change of an AudioCacheMap item; filename is the item's key.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
