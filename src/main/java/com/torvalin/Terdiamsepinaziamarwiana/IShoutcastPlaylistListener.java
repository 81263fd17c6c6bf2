/*
 * Callback with a single method: it receives the item and its statistics, or the exception.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

/**
 * Receives the stream statistics of a live stream, or the exception that kept them from being read.
 */
public interface IShoutcastPlaylistListener {
    void onPlaylistResult(AudioItem item, StreamInfo info, Exception exception);
}
