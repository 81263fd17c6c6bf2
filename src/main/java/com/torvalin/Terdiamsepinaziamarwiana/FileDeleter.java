/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and tells the callback
 * whether the file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean done);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean done = true;
        for (String path : paths) {
            // Null and empty paths are skipped, so a run with no usable paths reports true.
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                // A path counts as done when it is deleted or already missing, so deleting twice
                // still reports true; one failure makes the whole result false.
                done &= file.delete() || !file.exists();
            }
        }
        return done;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (callback != null) {
            callback.onDeleted(done);
        }
    }
}
