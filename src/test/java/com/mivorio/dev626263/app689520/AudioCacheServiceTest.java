/*
 * Each test builds one bound AudioCacheService under Robolectric and drives it with start intents.
 * Services that the service starts are taken from the shadow application and built under their own
 * class, one controller per class name. Results are checked through the local broadcasts collected
 * in heard and through the service's own getters. await pumps the main looper and forwards started
 * services until a condition holds. The stubs server must be running with stubs/files present, and
 * the tests depend on real time because await sleeps between rounds.
 */
package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs through its intents, binder and local broadcasts, against the stubs/
 * server (python3 stubs/server.py). Services it starts are handed on to their real classes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action and extra name used below.
     */
    private static final String P = "com.mivorio.dev626263.app689520.";
    /**
     * Base of every served URL; nothing downloads unless the stubs server listens there.
     */
    private static final String SERVER = "http://127.0.0.1:8626/";
    private static final String EPISODE = SERVER + "episode1.mp3";
    /**
     * A second cache file, registered apart from audio_cache.dat and also cleared in tearDown.
     */
    private static final String PAGE_CACHE = "Podcast27081_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread only when the looper runs, since LocalBroadcastManager delivers
     * through a main-thread handler.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Keyed by class name, so a later start of the same service reuses its controller instead of
     * building a new one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter();
        // The filter covers every AudioCache broadcast the tests wait for, plus the downloader's
        // own CANCELLED.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // An intent matches only if the filter lists all of its categories, so this is needed for
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        cache = newService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // registerCache is static, so the null entries here keep one test's maps from reaching the
        // next.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(PAGE_CACHE, null);
    }

    private AudioCacheService newService() {
        // Only create() is run: the service is bound but not started, and its ServiceBinder hands
        // back the instance itself.
        final ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), service);
        return (AudioCacheService) ((ServiceBinder<?>) service.get().onBind(new Intent())).serviceReference.get();
    }

    private void start(Intent intent) {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                // Built with the first intent and then created; an unknown class name fails the
                // test.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        // Calls onStartCommand directly with flags 0 and a new start id each time, as a fresh
        // start would.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent action(String action, String uri) {
        // An explicit intent to AudioCacheService carrying the URL as FROM_URI; DOWNLOAD, for
        // example, gives the AudioCache.action.DOWNLOAD action.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    // Hands started services on and runs the main looper until done, for at most about 10 s.
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each. The condition is checked before each round
        // and once more at the end, so a result that arrives in the last round still passes.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // The shadow only records services started by the service under test; starting them
            // here makes them actually run.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                start(started);
            }
            // Delivers queued local broadcasts and posted work; background threads keep running
            // during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent heard(String action, String extra, String value) {
        for (Intent intent : heard) {
            // Matches the action and one string extra exactly; the first match in arrival order is
            // returned, and a missing extra never matches.
            if ((P + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(P + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    private void download(String uri) throws InterruptedException {
        start(action("DOWNLOAD", uri));
        await(() -> heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri) != null);
    }

    @Test
    public void downloadStoresTheServedFile() throws Exception {
        download(EPISODE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(EPISODE));
        final File file = new File(cache.getFilePath(EPISODE));
        // Stored directly in the cache directory, not in a subfolder.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/episode1.mp3").toPath()), Files.readAllBytes(file.toPath()));

        // One already in the cache is not downloaded again and leaves no notification behind.
        start(action("DOWNLOAD", EPISODE));
        await(() -> heard("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", EPISODE) != null);
        assertTrue(shadowOf(services.get(AudioCacheService.class.getName()).get()).isForegroundStopped());
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        // A URL distinct from EPISODE, so its cache entry is kept apart from the plain episode's.
        final String slow = EPISODE + "?slow";
        start(action("DOWNLOAD", slow));
        // Cancels only after DOWNLOADING is seen, so the cancel hits a transfer already under way.
        await(() -> cache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING);
        cache.cancelDownload(slow);
        await(() -> heard("AudioCache.broadcast.CANCELLED", "FROM_URI", slow) != null);
        // Both the downloader and the cache report the cancel for the same URL.
        assertNotNull(heard("FileDownloader.broadcast.CANCELLED", "FROM_URI", slow));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(slow));
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void missingFileOrHtmlAnswerIsAnError() throws Exception {
        final String missing = SERVER + "missing.mp3";
        final String html = SERVER + "not-audio.html";
        // Both downloads run at once, and the wait ends only when both errors have arrived, in
        // either order.
        start(action("DOWNLOAD", missing));
        start(action("DOWNLOAD", html));
        await(() -> heard("AudioCache.broadcast.ERROR", "FROM_URI", missing) != null
                && heard("AudioCache.broadcast.ERROR", "FROM_URI", html) != null);
        // The message must name the HTTP status for a missing file and the content type for an
        // HTML answer.
        assertTrue(heard("AudioCache.broadcast.ERROR", "FROM_URI", missing).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(heard("AudioCache.broadcast.ERROR", "FROM_URI", html).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(missing));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(html));
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        download(EPISODE);
        final File file = new File(cache.getFilePath(EPISODE));
        start(action("DELETE", EPISODE));
        await(() -> heard("AudioCache.broadcast.DELETED", "FROM_URI", EPISODE) != null);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(EPISODE));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        // Names the file the map is saved to; the SAVE_CACHE intent below carries no file name.
        cache.setCurrentFile("audio_cache.dat");
        download(EPISODE);
        cache.setPositionAndState(EPISODE, 61000, CacheItem.CacheStatus.PAUSED);
        start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        // Awaited before the service is destroyed, so the file is complete when the new service
        // reads it.
        await(() -> heard("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat") != null);

        // A new process: a new service and no map in memory.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Cleared so that only the new service's broadcasts are matched.
        heard.clear();
        cache = newService();
        start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        cache.setCurrentFile("audio_cache.dat");
        await(() -> heard("AudioCache.broadcast.LOADED", "FILENAME", "audio_cache.dat") != null);
        assertEquals(61000, cache.getPosition(EPISODE));
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(EPISODE));
        // After the reload, the download itself is still on disk and still counted as downloaded.
        assertTrue(cache.isDownloaded(EPISODE));
        assertTrue(new File(cache.getFilePath(EPISODE)).exists());
    }

    @Test
    public void pageCacheMergesIntoTheCurrentOneAndGoes() throws Exception {
        final String other = SERVER + "other.mp3";
        final String first = SERVER + "first.mp3";
        // What the map holds before any cache file is set goes with the first one.
        cache.setPosition(first, 3000);
        cache.setCurrentFile(PAGE_CACHE);
        cache.setPositionAndState(EPISODE, 5000, CacheItem.CacheStatus.PAUSED);
        // Switching away from PAGE_CACHE saves it, as the SAVED wait below confirms.
        cache.setCurrentFile("audio_cache.dat");
        await(() -> heard("AudioCache.broadcast.SAVED", "FILENAME", PAGE_CACHE) != null);
        // Set only after the switch, so other belongs to audio_cache.dat and never to PAGE_CACHE.
        cache.setPosition(other, 7000);

        // The merge loads PAGE_CACHE into the current map and then deletes the file; the wait
        // needs both the LOADED broadcast and the file gone.
        cache.startMergeAndDelete(PAGE_CACHE);
        await(() -> heard("AudioCache.broadcast.LOADED", "FILENAME", PAGE_CACHE) != null && !app.getFileStreamPath(PAGE_CACHE).exists());
        assertEquals(5000, cache.getPosition(EPISODE));
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(EPISODE));
        // Entries the page cache did not hold survive the merge.
        assertEquals(7000, cache.getPosition(other));
        assertEquals(3000, cache.getPosition(first));
    }
}
