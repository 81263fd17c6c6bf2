package com.torvalin.Terdiamsepinaziamarwiana;

/**
 * Marks a holder of the offline cache (AudioCacheService).
 */
public interface CacheListener {
}
