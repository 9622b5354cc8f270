/*
 * Records a finished download in a cache file from a worker thread. It takes the map registered
 * under the filename, else reads one from the file, else starts an empty one. It then marks the
 * key, writes the file back and broadcasts the result with the original request's extras.
 */
package com.mivorio.dev626263.app689520;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, one that is
 * not current: in its registered map if there is one, else in the map read from the file, and
 * writes the file. Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Prefix of every extra name read below; the key, for example, is read from EXTRA + "KEY".
     */
    private static final String EXTRA = "com.mivorio.dev626263.app689520.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.dev626263.app689520.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    // A file that exists but can't be read throws some other IOException, which
                    // the outer catch turns into ERROR before anything is marked.
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a fresh map sized by the service's maximum
                    // takes its place and is saved below.
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Path, downloaded flag and status are all set before the one save, so the written
            // file holds all three together.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so the answer carries KEY, PATH and the
        // autoplay extras back to the listener.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev626263.app689520.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
