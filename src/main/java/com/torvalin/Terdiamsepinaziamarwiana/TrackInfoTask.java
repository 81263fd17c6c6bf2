/*
 * Base of background tasks whose result is a StreamInfo. Subclasses set item during doInBackground
 * so that onPostExecute can report it. readMetadata builds an AudioItem from a retriever already
 * pointed at a source. release frees a retriever and drops any error it throws, so it can run in a
 * finally block without hiding the first failure.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's info in the background: the item read (kept in
 * {@link #item}) and, for a live stream, its statistics as the result. A cancelled task
 * reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    /**
     * Written on the background thread and read in onPostExecute, with no lock; this relies on
     * AsyncTask's ordering between the two.
     */
    protected AudioItem item;

    /**
     * Reads a new item of the given uri and type from what the retriever's source carries:
     * title, artist, album and year (null where absent).
     */
    static AudioItem readMetadata(final MediaMetadataRetriever retriever,
                                  final String uri, final AudioItem.Type type) {
        final AudioItem item = new AudioItem(uri,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
        // Each of these is null when the source lacks that key.
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            // Any exception thrown here is swallowed.
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
