/*
 * Saves one registered audio cache map to app storage on the IntentService worker thread, then
 * reports the outcome as a local broadcast. The service goes foreground in onCreate with the
 * notification built here. It looks the map up through AudioCacheService by the requested filename
 * and announces SAVED, CANCELLED or ERROR with that filename attached.
 */
package com.mivorio.dev626263.app689520;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to the app's
 * file of that name. Broadcasts SAVED, CANCELLED when no map is registered, or ERROR, with
 * FILENAME. Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Read from the request and echoed on the result broadcast, so a listener can tell which file
     * an answer is about.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev626263.app689520.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the cache's foreground services, on AudioCacheService's channel.
    static Notification buildNotification(Context context) {
        // AudioCacheUpdater builds its notification here too, so both services show the same
        // ongoing sync icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled, so a queue of several
        // saves needs only one startForeground call.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays CANCELLED when getCache finds no map under the name; nothing is written then.
        String result = "CANCELLED";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action ends with the result, e.g. "...AudioCacheSaver.broadcast.SAVED".
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev626263.app689520.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, filename));
    }
}
