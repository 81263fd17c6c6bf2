/*
 * Opens a track's uri with MediaMetadataRetriever, builds an AudioItem from its tags and hands it
 * to a listener. doInBackground sets the item field and always returns an empty StreamInfo.
 * onPostExecute then passes that field and the result to onTrackInfoResult.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded metadata of a remote (http) or local file by its uri. A file carries no
 * stream statistics, so the listener always gets {@link StreamInfo#empty()}; an unreadable file
 * gives an item without metadata.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    private final ITrackInfoListener listener;

    public RemoteTrackInfoTask(final ITrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(final String... params) {
        final String uri = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote uris use the setDataSource overload that takes request headers, given an
            // empty map here; any other uri is passed as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            item = readMetadata(retriever, uri, AudioItem.Type.REMOTE);
        } catch (RuntimeException e) {
            item = new AudioItem(uri, null, null, AudioItem.Type.REMOTE);
        } finally {
            // Called in finally, so the retriever is released after both success and failure.
            release(retriever);
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(final StreamInfo info) {
        listener.onTrackInfoResult(item, info);
    }
}
