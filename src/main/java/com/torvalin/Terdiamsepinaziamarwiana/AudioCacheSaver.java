/*
 * Saves a registered cache map to disk from a foreground service. onStartCommand puts the service
 * in the foreground before the intent is queued. onHandleIntent then looks the map up by file
 * name, writes it with AudioCacheMap.write and reports the result by local broadcast.
 * showNotification is shared with AudioCacheUpdater, which uses the same channel and text.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file in the
 * files directory and broadcasts SAVED, CANCELLED (no such cache) or ERROR with FILENAME.
 * Started with startForegroundService, so it shows a notification at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before IntentService hands the intent to its
        // worker thread. A service started with startForegroundService must call startForeground
        // soon after starting or the system ends the app.
        showNotification(this, NOTIFICATION_ID, R.string.audio_cache_saving);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts the service in the foreground with a quiet notification on the "audio_cache" channel.
     */
    static void showNotification(Service service, int id, int textId) {
        // Notification channels exist only from Android O; calling createNotificationChannel again
        // with the same id is allowed, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        // Before Android O, NotificationCompat ignores the channel id passed here.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
        // A null or unregistered name gives no map, which is reported as CANCELLED.
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result;
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                // The target is the file of that name in the app's files directory, the same place
                // AudioCacheLoader reads from.
                cache.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
