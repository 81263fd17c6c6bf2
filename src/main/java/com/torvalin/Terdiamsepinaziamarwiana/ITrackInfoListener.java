/*
 * Callback with a single method; RemoteTrackInfoTask calls it from onPostExecute with the item it
 * read.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

/**
 * Receives what a track info task read from a track.
 */
public interface ITrackInfoListener {
    void onTrackInfoResult(AudioItem item, StreamInfo info);
}
