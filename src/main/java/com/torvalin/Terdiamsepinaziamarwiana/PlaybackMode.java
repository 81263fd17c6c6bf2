/*
 * Enum with one constant; PodcastPreferences stores its name and falls back to STREAM.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

/**
 * How remote tracks are played: streamed.
 */
public enum PlaybackMode {
    STREAM
}
