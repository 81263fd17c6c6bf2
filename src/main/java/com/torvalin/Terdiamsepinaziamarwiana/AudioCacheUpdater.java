/*
 * Records a finished download. For the SET_DOWNLOADED action it finds the named cache map, taking
 * the one registered in AudioCacheService or else reading it back from its file. It stores the
 * item's path, the cached flag and the DOWNLOADED status, writes the file and reports by local
 * broadcast. AUTOPLAY and AUTOPLAY_INTENT are passed through unchanged for the receiver.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map when there is one, else the file read back) and writes that file. Broadcasts
 * SAVED, CANCELLED (no such cache) or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 * Started with startForegroundService, so it shows a notification at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.torvalin.Terdiamsepinaziamarwiana.";
    /**
     * Differs from AudioCacheSaver's id, so each service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this, NOTIFICATION_ID, R.string.audio_cache_saving);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions end the work without any broadcast.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(PREFIX + "extra.KEY");
        final String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "CANCELLED";
        // A missing file name or key leaves the result at CANCELLED; the path may be null and is
        // stored as given.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            final File file = getFileStreamPath(filename);
            try {
                // The registered map comes first, so readers of AudioCacheService see the change
                // too; a map read from the file is updated and written back but not registered.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null && file.exists()) {
                    cache = AudioCacheMap.read(file);
                }
                if (cache != null) {
                    // setPath and setFlag create the item through obtain if it is missing, and
                    // setStatus comes last, so a status listener already finds the path and flag
                    // set; a map just read back has no listener.
                    cache.setPath(key, path);
                    cache.setFlag(key, true);
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    cache.write(file);
                    result = "SAVED";
                }
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The key and path are echoed back whatever the result.
        broadcast.putExtra(PREFIX + "extra.KEY", key);
        broadcast.putExtra(PREFIX + "extra.PATH", path);
        broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        final Parcelable autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
