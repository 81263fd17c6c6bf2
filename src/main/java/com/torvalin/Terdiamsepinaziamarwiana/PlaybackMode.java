package com.torvalin.Terdiamsepinaziamarwiana;

/**
 * How remote tracks are played: streamed, or downloaded to the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
