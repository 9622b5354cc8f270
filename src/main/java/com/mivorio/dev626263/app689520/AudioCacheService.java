/*
 * Keeps a map of downloaded audio items for one named cache file and drives helper services that
 * download files, save and load the map, and update other cache files, talking to them through
 * local broadcasts. Four inner receivers turn the helpers' result broadcasts into map and
 * bookkeeping changes and re-send them as this service's own broadcasts. A static registry shares
 * map instances by cache filename, so a map can outlive the service instance that built it. Each
 * started download raises a counter and puts the service in the foreground. Each pending download
 * that finishes, is cancelled or fails lowers the counter, and at zero the map is saved if changed
 * and the notification is removed. Unsaved changes are tracked by comparing the time of the last
 * status change with the time the last save was confirmed.
 */
package com.mivorio.dev626263.app689520;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements CacheSnapshot {
    /**
     * Name of the cache file the current map is saved under. It is empty until setCurrentFile
     * picks one, and setCurrentFile reads empty as "no file yet", carrying the existing entries
     * over instead of saving them.
     */
    private String currentFilename = "";
    /**
     * Set in onCreate, so every broadcast helper below needs onCreate to have run first.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download this service still waits on. The set is created lazily and set back to
     * null whenever it empties, so null and empty both mean nothing is pending. ArraySet ignores
     * duplicates, so a URI added by both startDownload and a DOWNLOADING broadcast is held once.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForeground calls not yet matched by a download ending. Each ending decrements
     * it and it is clamped at zero, so extra endings cannot push it negative.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the last status change or completed load; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Wall-clock time when the saver last confirmed a save of savingFilename. Both times start at
     * zero, so a fresh instance reports no unsaved changes.
     */
    private long lastSaveTime;
    /**
     * Extra listener that statusListener forwards each status change to when it is non-null.
     */
    private StatusListener listener;

    /**
     * Filename whose load waits behind a save. When any saver result for savingFilename arrives, a
     * non-empty value here is handed to startLoader and cleared.
     */
    private String queuedFilename;
    /**
     * Name of the file the saver is working on, or empty. startSaver refuses a second save of the
     * same name, and the saver receiver acts only on results that name it.
     */
    private String savingFilename;
    /**
     * Name of the file the loader is working on, or empty. startLoader refuses a second load of
     * the same name until a matching loader result clears this.
     */
    private String loadingFilename;

    /**
     * Each receiver is non-null exactly while it is registered with localBroadcast: onCreate
     * registers each only when it is null, and onDestroy unregisters each and sets it to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity handed to every AudioCacheMap this class creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Passed to every map this service builds or reuses. It turns a map's report of a deleted
     * entry into a DELETED broadcast, or into an ERROR broadcast with a message naming the path
     * when the file could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFilename. switchToCache and a merge-and-delete load replace it, and onDestroy
     * sets it to null, which is why every delegating method checks it for null.
     */
    private AudioCacheMap cache;
    /**
     * Process-wide registry from cache filename to map, shared by all instances and by static
     * callers. registerCache creates it lazily as a ConcurrentHashMap, so it is null until the
     * first registration.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Field initializers, deleteListener and statusListener among them, run before this body, so
     * the map made here already gets a live deleteListener. statusListener is attached later, in
     * onCreate.
     */
    public AudioCacheService() {
        queuedFilename = "";

        // Create the audio cache
        cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
    }


    /**
     * Used for both saver and loader cancellations, with the cache filename in FILENAME. A
     * cancelled download is announced separately, with FROM_URI instead.
     */
    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Sent by startDownload in place of a download when the entry is already marked downloaded and
     * its file exists.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", uri);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Registers the current map under its filename before saving. A later getCache for that name,
     * for instance when switching back, then returns this same instance instead of building and
     * loading a new one.
     */
    private void saveCurrentCache() {
        registerCache(this.currentFilename, this.cache);
        saveFile(this.currentFilename);
    }

    /**
     * Announces that a cache file's entries are now in the current map, after either a plain load
     * or a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Error without a message; FILE is set to an empty string rather than left out.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FILE", "");
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Puts the URI in both FILE and FROM_URI, so listeners reading either extra get it.
     */
    final void broadcastErrorFor(String uri, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FILE", uri);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", uri);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Sent for a completed download from both the downloader receiver and the updater receiver.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", fromURI);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Sent once a cached file has been removed, both from deleteListener and from deleteCached's
     * background task.
     */
    final void broadcastDeleted(String fromURI, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", fromURI);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Static entry point for callers that may not hold a live instance. With an instance it saves
     * directly if changed. Without one it starts the service with SAVE_CACHE and no FILENAME, so
     * onStartCommand falls back to currentFilename and saves only if there are unsaved changes.
     */
    static void saveCacheIfNeeded(Context ctx, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            // Delegate to service
            Intent intent = new Intent(
                    "com.mivorio.dev626263.app689520.AudioCache.action.SAVE_CACHE",
                    null, ctx.getApplicationContext(), AudioCacheService.class);
            // Makes onStartCommand check hasUnsavedChanges instead of saving unconditionally.
            intent.putExtra("com.mivorio.dev626263.app689520.extra.ONLY_IF_CHANGED", true);
            ctx.startService(intent);
        }
    }

    /**
     * Always saves the current map, whatever name is passed. A SAVE_CACHE request naming another
     * FILENAME therefore writes the current entries under that name.
     */
    private void saveFile(String audioCacheFile) {
        startSaver(audioCacheFile, cache);
    }

    /**
     * Skips a null or empty name, a null map, and a name already being saved. The intent carries
     * only the filename, so the map is first put in the registry under that name. Example: while
     * "a" is saving, another call for "a" is ignored until a saver result clears savingFilename,
     * but a call for "b" starts and replaces savingFilename with "b".
     */
    private void startSaver(String audioCacheFile, AudioCacheMap cacheMap) {
        if (audioCacheFile != null && audioCacheFile.length() > 0 &&
                cacheMap != null && !audioCacheFile.equals(savingFilename)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(audioCacheFile, cacheMap);
            saverIntent.putExtra("com.mivorio.dev626263.app689520.extra.FILENAME", audioCacheFile);
            savingFilename = audioCacheFile;
            // ContextCompat uses startForegroundService on Android O and later, and startService
            // before that.
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * Starts the loader for a name unless the name is empty or already loading; it does not
     * register a map itself. If the name was queued behind a save, the queue is cleared here so
     * the saver receiver does not start the same load a second time.
     */
    final void startLoader(String audioCacheFile) {
        if (audioCacheFile != null && audioCacheFile.length() > 0 &&
                !audioCacheFile.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.FILENAME", audioCacheFile);
            loadingFilename = audioCacheFile;
            startService(loaderIntent);
            if (audioCacheFile.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * If no map is registered for newFilename, a new empty one is made (optionally holding the
     * current entries), then registered, made current and filled by starting the loader. If one is
     * registered, it is reused; onDestroy clears the listeners on the map it held, so both are
     * attached again. The current entries are merged in only when savePrevious is set and the
     * registered map is a different instance. currentFilename changes last, after the map.
     */
    private void switchToCache(String newFilename, boolean savePrevious) {
        AudioCacheMap newCache;
        newCache = AudioCacheService.getCache(newFilename);
        if (newCache == null) {
            newCache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            // A null current map, as after onDestroy, is skipped even when savePrevious is true.
            if (savePrevious && AudioCacheService.this.cache != null) {
                newCache.mergeFrom(AudioCacheService.this.cache);
            }
            AudioCacheService.this.cache = newCache;
            // The constructor already passed deleteListener, so only statusListener needs
            // attaching on a new map.
            newCache.statusListener = statusListener;
            registerCache(newFilename, newCache);
            startLoader(newFilename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (savePrevious && AudioCacheService.this.cache != null &&
                    newCache != AudioCacheService.this.cache) {
                newCache.mergeFrom(AudioCacheService.this.cache);
            }
            AudioCacheService.this.cache = newCache;
        }

        this.currentFilename = newFilename;
    }

    /**
     * Publishes a map under a filename, or removes the name when the map is null. Null or empty
     * names are ignored, so this method never stores anything under "".
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        // Don't register an empty filename!
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.caches != null) {
                // A null map removes the name instead of being stored, since ConcurrentHashMap
                // does not accept null values.
                if (cacheMap != null) {
                    AudioCacheService.caches.put(filename, cacheMap);
                } else {
                    AudioCacheService.caches.remove(filename);
                }
            }
        }
    }

    /**
     * Records in private SharedPreferences, under "notfound_" plus the filename, that a cache file
     * is gone; apply writes asynchronously. startMergeAndDelete checks this flag, so the same file
     * is not requested again.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The local named found holds the not-found flag. It is false for a null or empty name, or
     * when the flag was never written.
     */
    private static boolean isMarkedNotFound(Context ctx, String filename) {
        boolean found = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                found = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return found;
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.caches != null) {
                cache = AudioCacheService.caches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Saves the current map under currentFilename only when hasUnsavedChanges is true. An empty
     * currentFilename makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFilename);
        }
    }

    /**
     * Example: a status change at 5000 after a save confirmed at 4000 gives true; a save confirmed
     * at 6000 then gives false.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Sets up in dependency order: localBroadcast and the notification channel first, then the map
     * and its statusListener, then the four receivers. The receivers start getting broadcasts, and
     * touching the map, as soon as they are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Create the notification builder and manager
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26; on earlier versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the id passed to NotificationCompat.Builder in getNotificationBuilder.
            final String CHANNEL_ID = "audio_cache";

            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance and the settings below keep download progress quiet: no sound,
            // lights, vibration or badge, and hidden on the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Create the audio cache
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }

        // Create listener
        this.cache.statusListener = statusListener;

        // Register broadcast receivers
        // Downloader receiver
        if (this.downloaderReceiver == null) {
            // Carries downloader progress and results for any URI; onReceive sorts them by their
            // AUDIO_CACHE_FILENAME tag.
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        // Saver receiver
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcast.registerReceiver(this.saverReceiver, filter);
                // Resetting the dedupe name lets startSaver accept the first save of any file.
                this.savingFilename = "";
            }
        }

        // Loader receiver
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.loaderReceiver, filter);
                // Likewise lets startLoader accept the first load of any file.
                this.loadingFilename = "";
            }
        }

        // Updater receiver
        if (this.updaterReceiver == null) {
            // Results from the updater, which the downloader receiver starts for downloads tagged
            // with a cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcast.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so no result arrives while the map is
     * being detached; this instance therefore never sees the saver's answer to that save. The save
     * must come before cache is set to null, because startSaver ignores a null map.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the name means the save below is not blocked by one still recorded as in
            // flight.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Save the cache if anything changed
        saveIfChanged();

        // Unregister listener
        if (this.cache != null) {
            // The map can stay in the registry after this service ends, so its listeners are
            // cleared to stop it calling into the destroyed instance.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;

        // Call base implementation
        super.onDestroy();
    }

    /**
     * Returning true makes the platform call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to call onRebind when the next client binds
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Call the base
        super.onTaskRemoved(rootIntent);

        // Not interested in this callback
    }

    @Override
    public void onLowMemory() {
        // Call the base
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder constructed with this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. With START_NOT_STICKY, the
     * system does not restart the service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev626263.app689520.AudioCache.action.START")) {
            // Not interested in this one
        } else if (action.equals("com.mivorio.dev626263.app689520.AudioCache.action.SAVE_CACHE")) {
            // Save the cache
            String targetFilename =
                    intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty the
            // name stays empty or null, and startSaver ignores it.
            if ((targetFilename == null || targetFilename.length() == 0) &&
                    this.currentFilename != null && this.currentFilename.length() > 0) {
                targetFilename = this.currentFilename;
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.mivorio.dev626263.app689520.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED false the save always starts. With it true,
            // lastChangeTime 3000 and lastSaveTime 4000, nothing happens.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(targetFilename);
            }
        } else if (action.equals("com.mivorio.dev626263.app689520.AudioCache.action.LOAD_CACHE")) {
            String targetFilename =
                    intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
            if ((targetFilename == null || targetFilename.length() == 0) &&
                    this.currentFilename != null && this.currentFilename.length() > 0) {
                targetFilename = this.currentFilename;
            }
            // Uses the same fallback as SAVE_CACHE; startLoader ignores a name that is already
            // loading.
            startLoader(targetFilename);
        } else if (action.equals("com.mivorio.dev626263.app689520.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this one
        } else if (action.equals("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD")) {
            String fromURI =
                    intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.mivorio.dev626263.app689520.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT");
            // A missing AUTOPLAY_INTENT gives null, which startDownload then leaves out of the
            // downloader intent.
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev626263.app689520.AudioCache.action.DELETE")) {
            String fromURI =
                    intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
            // The boolean result is dropped here; the outcome reaches listeners only through
            // broadcasts.
            deleteCached(fromURI);
        }
        return START_NOT_STICKY;
    }

    /**
     * Built once and reused for the life of the instance. Text and progress set by one caller
     * therefore stay on the builder until another caller overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Create the notification builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises activeDownloads by one. startForeground with the same id replaces the
     * notification already shown rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Creates the set lazily; a URI already present is not added twice.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Returns -1 when there is no map.
     */
    @Override
    public final int getPosition(String cacheKey) {
        if (this.cache != null) {
            return this.cache.getPosition(cacheKey);
        }
        return -1;
    }

    /**
     * This setter and the two below forward to the current map and do nothing when it is null.
     */
    public final void setPosition(String cacheKey, int position) {
        if (this.cache != null) {
            this.cache.setPosition(cacheKey, position);
        }
    }

    public final void setPositionAndState(String cacheKey, int position, CacheItem.CacheStatus state) {
        if (this.cache != null) {
            this.cache.setPositionAndStatus(cacheKey, position, state);
        }
    }

    public final void setState(String cacheKey, CacheItem.CacheStatus state) {
        if (this.cache != null) {
            this.cache.setStatus(cacheKey, state);
        }
    }

    /**
     * Returns NONE when there is no map.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String filename) {
        if (this.cache != null) {
            return this.cache.getStatus(filename);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        String baseDir = "";
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return baseDir;
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached, or when a
     * download starts. Returns false when there is no map, the URI is null or empty, or
     * CacheSettings reports caching off. Example: a second request for a URI still downloading
     * returns true at once, with no second notification and no extra count.
     */
    public final boolean startDownload(final String fromURI, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // Check if already being downloaded
        if (isPending(fromURI)) {
            return true;
        }

        boolean started = false;
        String localPath;

        if (this.cache != null) {
            if (fromURI != null && fromURI.length() > 0) {
                // Check if already downloaded
                if (!overwrite && this.cache.isDownloaded(fromURI)) {
                    // Check if the file really exists
                    localPath = this.cache.getFilePath(fromURI);
                    File file = new File(localPath);
                    if (file.exists()) {
                        // Already downloaded and overwriting is false; skip the download
                        this.cache.setStatus(fromURI, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromURI, localPath);
                        return true;
                    }
                }

                // With caching disabled nothing is started and false is returned, even though the
                // checks above passed.
                if (CacheSettings.isCacheEnabled()) {
                    // Show notification before downloading
                    this.showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // Set status to queued
                    this.cache.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);
                    // Initiate downloading
                    File dir = new File(this.cache.getDirectory());
                    // mkdirs creates any missing parent folders; its result is not checked, and an
                    // existing folder is fine.
                    dir.mkdirs();
                    // The path is generated, stored on the entry, then read back for TO_PATH, so
                    // the downloader writes where the map expects the file.
                    localPath = this.cache.createFilePath(fromURI);
                    this.cache.setPath(fromURI, localPath);

                    Intent fileDownloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                    fileDownloaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", fromURI);
                    fileDownloaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.TO_PATH", this.cache.getFilePath(fromURI));
                    fileDownloaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.ACCEPT_HEADER", "audio/*");
                    fileDownloaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that was current when it started, so
                    // results can be matched to that file even after a switch.
                    fileDownloaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    fileDownloaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        fileDownloaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the already-cached check above is skipped.
                    fileDownloaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    fileDownloaderIntent.putStringArrayListExtra("com.mivorio.dev626263.app689520.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(fileDownloaderIntent);

                    // The URI is recorded as pending only after the downloader has been started.
                    addPendingDownload(fromURI);
                    started = true;
                }
            }
        }
        return started;
    }

    public final boolean isDownloaded(String fromURI) {
        if (this.cache != null) {
            return this.cache.isDownloaded(fromURI);
        }
        return false;
    }

    public final void setKeep(String fromURI, boolean keep) {
        if (this.cache != null) {
            this.cache.setDownloaded(fromURI, keep);
        }
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String fromURI) {
        if (this.cache != null) {
            return this.cache.getFilePath(fromURI);
        }
        return "";
    }

    /**
     * Re-sends the downloader's DOWNLOADING broadcast under this service's own action.
     */
    private void broadcastDownloading(String fromURI, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", fromURI);
        localIntent.putExtra("com.mivorio.dev626263.app689520.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Returns true as soon as the map marks the URI downloaded, before any file is removed; the
     * real outcome arrives later as DELETED or ERROR. An entry with an empty path returns true and
     * changes nothing. An entry whose file is already missing has its flags cleared at once, with
     * no DELETED broadcast. Returns false for no map, an empty URI, caching off, or an entry not
     * marked downloaded.
     */
    public final boolean deleteCached(final String fromURI) {
        boolean deleted = false;
        if (this.cache != null) {
            if (fromURI != null && fromURI.length() > 0) {
                if (CacheSettings.isCacheEnabled()) {
                    if (this.cache.isDownloaded(fromURI)) {
                        final String path = this.cache.getFilePath(fromURI);
                        deleted = true;
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // Defer deletion to background; the map outlives the service.
                                final AudioCacheMap map = this.cache;
                                // The callback uses broadcastDeleted and getString, so it still
                                // goes through this instance's localBroadcast and resources.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            // On success the entry loses its downloaded flag and
                                            // returns to NONE; on failure it is left as it was.
                                            map.setDownloaded(fromURI, false);
                                            map.setStatus(fromURI, CacheItem.CacheStatus.NONE);
                                            broadcastDeleted(fromURI, path);
                                        } else {
                                            broadcastErrorFor(fromURI, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                // The file is already gone, so the entry is cleared synchronously.
                                this.cache.setDownloaded(fromURI, false);
                                this.cache.setStatus(fromURI, CacheItem.CacheStatus.NONE);
                            }
                        }
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public final CacheItem getCacheItem(String fromURI) {
        if (this.cache != null) {
            return this.cache.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    public final String getStoredName(String fromURI) {
        if (this.cache != null) {
            return this.cache.getStoredName(fromURI);
        }
        return "";
    }

    public final boolean hasItem(String fromURI) {
        if (this.cache != null) {
            return this.cache.hasItem(fromURI);
        }
        return false;
    }

    /**
     * Asks the loader to read another cache file in merge mode; AudioCacheLoaderReceiver later
     * merges the current entries into it and deletes that file. The name must be non-null. Empty
     * names, names already marked not found and the current name are skipped. loadingFilename is
     * not set, so repeated calls are not deduplicated.
     */
    public final void startMergeAndDelete(String filename) {
        if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(this, filename) &&
                !filename.equals(this.currentFilename)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.FILENAME", filename);
            loaderIntent.putExtra("com.mivorio.dev626263.app689520.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Example: with current "" and filename "a", the existing entries are carried into "a" without
     * saving. With current "a" and filename "b", "a" is saved, then the switch to "b" happens
     * without carrying entries. With no map at all, the save is skipped and the switch goes ahead.
     * An empty filename does nothing, and a null one throws.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    // No need for changes, already loaded
                    return;
                }
                // No cache file yet, so carry the current entries over
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToCache(filename, true);
                    return;
                }
                // A cache has already been loaded, save that one
                saveCurrentCache();
            }
            // Switch to a different cache
            switchToCache(filename, false);
        }
    }

    /**
     * True only while the URI is in the pending set; a null set or a null URI gives false.
     */
    final boolean isPending(String filename) {
        return this.pendingDownloads != null && filename != null &&
                this.pendingDownloads.contains(filename);
    }

    /**
     * Never overwrites and passes no autoplay intent.
     */
    public final boolean requestDownload(String fromURI, boolean autoplay) {
        return startDownload(fromURI, false, autoplay, null);
    }

    /**
     * Only entries in QUEUED or DOWNLOADING are cancelled. The status is not changed here; it
     * changes when the downloader's CANCELLED broadcast arrives. The current cache filename is
     * sent along, so the result is matched like a download result.
     */
    public final void cancelDownload(String fromURI) {
        if (this.cache != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheStatus status = this.cache.getStatus(fromURI);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev626263.app689520.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", fromURI);
                cancelIntent.putExtra("com.mivorio.dev626263.app689520.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is applied when its AUDIO_CACHE_FILENAME tag equals
     * currentFilename, or when the current map already holds the URI; otherwise it is ignored. The
     * exception is a completed download, which is passed to the updater for its own cache file.
     * The DOWNLOADED, CANCELLED and ERROR branches end a pending or current download by lowering
     * activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            boolean isPending = false;
            String audioCacheFilename =
                    intent.getStringExtra("com.mivorio.dev626263.app689520.extra.AUDIO_CACHE_FILENAME");
            // A null tag never counts as current.
            if (audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFilename)) {
                isCurrent = true;
            }

            if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // cache is used without a null check here; onDestroy unregisters this receiver
                    // before setting cache to null.
                    if (isCurrent || AudioCacheService.this.cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        // Adds the URI to the pending set even if this instance did not start the
                        // download, so its end is handled as pending.
                        addPendingDownload(fromUri);
                        // Forward the custom broadcast
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // Another cache file's download autoplays once AudioCacheUpdater has saved it.
                        if (isCurrent && intent.getBooleanExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        // Check if this is pending (downloading while finishing up)
                        isPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Forward the custom broadcast
                        broadcastDownloaded(fromUri, toPath);
                        // Check if should stop the service
                        if (isPending) {
                            // Example with two downloads: the first ending drops the count from 2
                            // to 1 and nothing else happens. The second drops it to 0, saves the
                            // map if it changed, and removes the notification with
                            // stopForeground(true).
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file go to AudioCacheUpdater
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.TO_PATH");
                        // The tag, URI and path must all be non-empty; otherwise no updater is
                        // started for the download.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            final Context ctx = getApplicationContext();
                            Intent updaterIntent = new Intent("com.mivorio.dev626263.app689520.AudioCacheUpdater.action.SET_DOWNLOADED", null, ctx, AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev626263.app689520.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev626263.app689520.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Only updates the notification; the status and pending state are untouched.
            if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(fromUri)) {
                        long progressBytes = intent
                                .getLongExtra("com.mivorio.dev626263.app689520.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                intent.getLongExtra("com.mivorio.dev626263.app689520.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.TO_PATH");
                        String pathTail = "";
                        if (path != null) {
                            pathTail = path;
                            // Example: "/data/x/song.mp3" gives "song.mp3". With no forward slash
                            // the last backslash is used, and a path with neither separator is
                            // shown whole.
                            int slash = pathTail.lastIndexOf('/');
                            if (slash < 0) {
                                slash = pathTail.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                ++slash;
                                pathTail = pathTail.substring(slash);
                            }
                        }
                        // Both sizes are cast to int, which keeps only the low 32 bits of values
                        // above Integer.MAX_VALUE. An unknown total of 0 gives setProgress(0, 0,
                        // false).
                        Notification notification = getNotificationBuilder()
                                .setContentText(pathTail)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The cancellation is announced with FROM_URI, unlike broadcastCancelled, which uses
            // FILENAME.
            if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(fromUri)) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Forward the custom broadcast
                        localBroadcast.sendBroadcast(new Intent("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", fromUri));

                        // Check if this is pending (downloading while finishing up)
                        isPending = isCurrent || isPending(fromUri);
                        // Unlike DOWNLOADED, the URI is removed from the set only when it counts
                        // as pending.
                        if (isPending) {
                            // Check if should stop the service
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(fromUri)) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message =
                                intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
                        // Without a message, the generic error with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorFor(fromUri, message);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // Check if this is pending (downloading while finishing up)
                        isPending = isCurrent || isPending(fromUri);
                        if (isPending) {
                            // Check if should stop the service
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater. Keys are matched only against the pending set, not against
     * the current map or a tag. SAVED always forwards DOWNLOADED and may autoplay; CANCELLED and
     * ERROR only tidy the pending set and the counter. A key already cleared by
     * FileDownloaderReceiver is not counted down a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app689520.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is silently ignored.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Forward the custom broadcast
                        broadcastDownloaded(key, path);
                        // Check if should stop the service
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Task was not pending download so that's it
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // No broadcast necessary
                String key = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for savingFilename only, ignoring results for other names. SAVED,
     * CANCELLED and ERROR each clear savingFilename and then start any load queued behind the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app689520.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                // A result for another name, such as an earlier save replaced by a newer one,
                // leaves lastSaveTime unchanged.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Remember when the cache was last saved
                    // This is the only place lastSaveTime moves. A failed or cancelled save leaves
                    // hasUnsavedChanges true.
                    lastSaveTime = System.currentTimeMillis();

                    // Forward the custom broadcast
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(localIntent);

                    // Cleared so a later save of the same name is accepted again.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Forward the custom broadcast
                    AudioCacheService.this.broadcastCancelled(filename);

                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Forward the custom broadcast
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED in merge mode folds the current entries into the other
     * file's map, makes that map current, deletes the file and forgets its name. A plain LOADED is
     * applied only if its file is still current. CANCELLED and errors act only on loadingFilename,
     * and merge-mode errors are dropped, except that a missing file is recorded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app689520.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev626263.app689520.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge request naming the current file is ignored.
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            // The map must already be registered under the name; if none is,
                            // nothing is merged and no LOADED is sent.
                            if (newCache != null) {
                                merged = true;
                                newCache.deleteListener = AudioCacheService.this.deleteListener;
                                newCache.statusListener = AudioCacheService.this.statusListener;
                                if (newCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    // Entries of the current map are merged into the loaded one,
                                    // not the other way round.
                                    newCache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = newCache;
                                // Registered under the current name, so later lookups of that name
                                // return the merged map; the loaded name is removed below.
                                registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);

                                // Delete the merged file
                                File fileToDelete =
                                        AudioCacheService.this.getFileStreamPath(filename);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    // Delete in the background
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Remember that the file is gone
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Remove the cache
                                if (AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(filename);
                                }
                            }
                        }

                        if (merged) {
                            // Mark the cache as changed and announce the load
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // Looks up the map registered under the name. If it differs from the
                            // current one, the current entries are merged into it and it becomes
                            // current. If none is registered, a new empty map is made and another
                            // load is started.
                            AudioCacheService.this.switchToCache(filename, true);
                            if (filename.equals(AudioCacheService.this.queuedFilename)) {
                                AudioCacheService.this.queuedFilename = "";
                            }
                            // Mark the cache as changed and announce the load
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // For LOADED the name is cleared only in this branch; a LOADED for a
                            // file that is no longer current leaves it as it was.
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // Forward the custom broadcast
                    AudioCacheService.this.broadcastCancelled(filename);

                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                // In merge mode no error is broadcast; the name is only marked so it is not
                // requested again, and markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.mivorio.dev626263.app689520.extra.MERGE_AND_DELETE", false)) {
                    // Remember that the file is missing
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    // Outside merge mode, only the load tracked in loadingFilename is reported as
                    // an error.
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        // Forward the custom broadcast
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                // Errors from merge-mode loads are dropped.
                if (!intent.getBooleanExtra("com.mivorio.dev626263.app689520.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        // Forward the custom broadcast
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each status change reported to this listener marks unsaved changes and broadcasts
     * STATUS_CHANGE, with the enum name in STATUS and the key in FILE. It then forwards the change
     * to listener when one is set.
     */
    private CacheSnapshot.StatusListener statusListener =
            new CacheSnapshot.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
                    lastChangeTime = System.currentTimeMillis();

                    // Send a custom LocalBroadcast
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev626263.app689520.extra.STATUS", newStatus.name());
                    localIntent.putExtra("com.mivorio.dev626263.app689520.extra.FILE", key);
                    localBroadcast.sendBroadcast(localIntent);

                    // Update any listeners
                    if (listener != null) {
                        listener.onStatusChanged(key, newStatus);
                    }
                }
            };
}
