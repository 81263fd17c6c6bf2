/*
 * Loads a saved cache map on a worker thread. It checks that the named file exists in the app's
 * files directory, deserializes it with AudioCacheMap.read, registers the map under the same name
 * and reports the outcome by local broadcast. The MERGE_AND_DELETE flag is only read and echoed
 * back for the receiver to act on.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the files directory, registers it with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.torvalin.Terdiamsepinaziamarwiana.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the work without any broadcast.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A null or empty name, or a name with no file behind it, is reported as FILE_NOT_FOUND
        // and nothing is read.
        if (filename == null || filename.length() == 0 || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                final File file = getFileStreamPath(filename);
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        // The action is a fixed prefix plus the result word, for example ending in
        // broadcast.LOADED, so receivers filter on one action per outcome.
        final Intent broadcast = new Intent("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
