/*
 * Reads the title and other tags of a bundled asset in the background through
 * MediaMetadataRetriever. It keeps the result in the inherited item field and hands it to the
 * listener on the main thread, together with an empty StreamInfo.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded metadata of a bundled asset. A file carries no stream statistics, so the
 * listener always gets {@link StreamInfo#empty()}; an unreadable file gives an item without metadata.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final ITrackInfoListener listener;

    public AssetTrackInfoTask(final ITrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(final AssetFileDescriptor... params) {
        // Only the first descriptor is used; its start offset and length pick the asset's bytes
        // out of the file that holds it.
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            item = readMetadata(retriever, null, AudioItem.Type.ASSET);
        } catch (RuntimeException e) {
            item = new AudioItem(null, null, null, AudioItem.Type.ASSET);
        } finally {
            // release(retriever) and closing the descriptor run on success and failure alike.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(final StreamInfo info) {
        listener.onTrackInfoResult(item, info);
    }
}
