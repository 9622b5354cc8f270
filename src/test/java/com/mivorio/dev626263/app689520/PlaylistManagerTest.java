/*
 * Drives the playlist manager services directly, with no page in between. manager() creates a
 * service and registers a receiver for its five broadcasts under that service's action prefix.
 * handle() runs onHandleIntent on the test thread and turns the broadcasts that follow into "NAME
 * STATUS" strings. An expansion starts from a skeleton playlist put into the manager's static
 * playlist slot, reads the Podcast27081 track arrays and saves a json file, which a later load
 * reads back. Managers are reached by class name and reflection, so one loop covers every page's
 * manager under its own method names.
 */
package com.mivorio.dev626263.app689520;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The playlist managers' jobs, through their own intents and broadcasts. The feed comes from the
 * podcast server stand-in (python3 stubs/server.py), which must be running.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PKG ends in a dot so that class and action names can be appended. P81 without its last dot
     * is also the name of the SharedPreferences file whose changes the tests watch.
     */
    private static final String PKG = "com.mivorio.dev626263.app689520.";
    /**
     * Extras use the same PlaylistManager prefix for every manager, while actions and broadcasts
     * use each manager's own prefix.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String P81 = PKG + "Podcast27081.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast any registered receiver gets goes here. The list is shared by all managers
     * in a test and cleared by handle.
     */
    private final List<Intent> received = new ArrayList<>();

    @Test
    public void loadOfMissingFileIsNotFound() throws Exception {
        // Nothing has saved this file yet, so the load gives a single NOT_LOADED broadcast with
        // status NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), this.handle(this.manager(Podcast27081_PlaylistManager.class, P81),
                Podcast27081_PlaylistManager.createLoadIntent(this.app, "Podcast27081_playlist.json")));
    }

    @Test
    public void expandSavesTheFeedsEpisodesAndLoadReadsThemBack() throws Exception {
        final List<String> statuses = new ArrayList<>();
        // Each preference change records the status and the three flags as they are at that
        // moment, which gives the manager's sequence of states.
        final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> statuses.add(
                Podcast27081_PlaylistManager.getStatus(this.app) + " " + Podcast27081_PlaylistManager.isExpanding(this.app)
                + " " + Podcast27081_PlaylistManager.isLoadingOrExpanding(this.app)
                + " " + Podcast27081_PlaylistManager.isSavingOrExpanding(this.app));
        // The substring drops P81's trailing dot to get the preferences name.
        this.app.getSharedPreferences(P81.substring(0, P81.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
        final Service manager = this.manager(Podcast27081_PlaylistManager.class, P81);
        // The expand intent carries no playlist, so the skeleton is placed in the manager's static
        // slot beforehand.
        Podcast27081_PlaylistManager.setCurrentPlaylist(this.skeleton("Podcast27081"));

        // With SAVE_AFTER_EXPANDING set, one expand gives two broadcasts in this order: expanded,
        // then saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.handle(manager, this.expandIntent(manager, P81, "Podcast27081")));
        final Playlist expanded = Podcast27081_PlaylistManager.getCurrentPlaylist();
        // tracks(..., false) leaves out date, description and id, so this compares title,
        // duration, source and url of all six tracks in playlist order.
        assertEquals(Arrays.asList("Episode 3: Quiet Endings 3 REMOTE http://127.0.0.1:8626/episode3.mp3",
                "Episode 2: Pauses 1 REMOTE http://127.0.0.1:8626/episode2.mp3?slow",
                "Episode 1: Silence 2 REMOTE http://127.0.0.1:8626/episode1.mp3",
                "Bonus: One Second 0 REMOTE http://127.0.0.1:8626/bonus.mp3", "Silence 0 ASSET silence.wav",
                "Live 0 STREAM http://127.0.0.1:8626/stream"), this.tracks(expanded, false));
        // The first item's description keeps its HTML tags as the feed gave them.
        assertEquals("Wed, 09 Dec 2026 08:00:00 +0000 The last of three <b>silent</b> episodes.",
                expanded.getItem(0).date + " " + expanded.getItem(0).description);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), this.handle(manager,
                Podcast27081_PlaylistManager.createLoadIntent(this.app, "Podcast27081_playlist.json")));
        // After the load, every field compared, including date, description and playlist id, must
        // match what the expand produced.
        assertEquals(this.tracks(expanded, true), this.tracks(Podcast27081_PlaylistManager.getCurrentPlaylist(), true));
        // Expanding sets all three flags. Saving counts only for isSavingOrExpanding, and loading
        // only for isLoadingOrExpanding. Each job ends with every flag false.
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true",
                "SAVED false false false", "LOADING false true false", "FRESH false false false"), statuses);

        // Waiting 5 ms makes the saved file older than a MAX_AGE_MILLISECS of 1, so the same load
        // is refused as STALE.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), this.handle(manager,
                Podcast27081_PlaylistManager.createLoadIntent(this.app, "Podcast27081_playlist.json")
                        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
    }

    @Test
    public void cancelDuringLoadOrExpandCancelsIt() throws Exception {
        // The second manager is built bare. Another manager() call would register a second
        // receiver for the same P81 actions, and every broadcast would be recorded twice.
        final Service loading = this.manager(Podcast27081_PlaylistManager.class, P81);
        final Service expanding = Robolectric.buildService(Podcast27081_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand with start id 2, so it reaches the service while
        // the other intent is still being handled on this thread.
        final Intent cancel = new Intent(P81 + "action.CANCEL", null, this.app, Podcast27081_PlaylistManager.class);
        // The CANCEL comes once the LOAD is under way...
        final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
            // This fires on the preference write that marks LOADING, which is after the load has
            // begun and before it ends.
            if ("LOADING".equals(prefs.getString(key, null))) {
                loading.onStartCommand(cancel, 0, 2);
            }
        };
        this.app.getSharedPreferences(P81.substring(0, P81.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), this.handle(loading,
                Podcast27081_PlaylistManager.createLoadIntent(this.app, "Podcast27081_playlist.json")));
        // ... and while the expansion fetches the feed.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(final URI uri, final String method, final Map<String, List<String>> headers) {
                expanding.onStartCommand(cancel, 0, 2);
                return null;
            }

            @Override
            public CacheRequest put(final URI uri, final URLConnection connection) {
                return null;
            }
        });
        try {
            Podcast27081_PlaylistManager.setCurrentPlaylist(this.skeleton("Podcast27081"));
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), this.handle(expanding, this.expandIntent(expanding, P81, "Podcast27081")));
        } finally {
            // Removed in finally, so the hook cannot cancel requests in later tests even when the
            // assertion fails.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void eachOtherManagerExpandsAndLoadsUnderItsOwnNames() throws Exception {
        // Each row gives the page name, then the names of its playlist setter, its getter and its
        // load-intent factory. Podcast27082 uses the Loaded names.
        final String[][] managers = {
            {"Podcast27082", "setLoadedPlaylist", "getLoadedPlaylist", "createLoadIntent"},
            {"Podcast27083", "setCurrentPlaylist", "getCurrentPlaylist", "createLoadIntent"},
            {"Podcast27084", "setCurrentPlaylist", "getCurrentPlaylist", "createLoadIntent"}};
        for (final String[] m : managers) {
            final Class<?> type = Class.forName(PKG + m[0] + "_PlaylistManager");
            final Service manager = this.manager(type, PKG + m[0] + ".PlaylistManager.");
            // The methods are static, so invoke gets null as its target.
            type.getDeclaredMethod(m[1], Playlist.class).invoke(null, this.skeleton(m[0]));
            assertEquals(m[0], Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    this.handle(manager, this.expandIntent(manager, PKG + m[0] + ".PlaylistManager.", m[0])));
            // The full track list is taken before the slot is cleared, so it can be compared with
            // what the load restores.
            final List<String> expanded = this.tracks((Playlist) type.getDeclaredMethod(m[2]).invoke(null), true);
            assertEquals(m[0], 6, expanded.size());
            // Clearing the slot means the check after the load sees the playlist read from the
            // file, not the one left behind by the expand.
            type.getDeclaredMethod(m[1], Playlist.class).invoke(null, (Playlist) null);
            assertEquals(m[0], Arrays.asList("PLAYLIST_LOADED"), this.handle(manager, (Intent) type
                    .getDeclaredMethod(m[3], Context.class, String.class).invoke(null, this.app, m[0] + "_playlist.json")));
            assertEquals(m[0], expanded, this.tracks((Playlist) type.getDeclaredMethod(m[2]).invoke(null), true));
        }
    }

    @Test
    public void everyManagerHandsThePlayerTheExpandedPlaylist() throws Exception {
        // Besides the podcast managers, this covers the Audio pages' managers; Audio212702 uses
        // setPlaylist.
        final String[][] managers = {{"Podcast27081", "setCurrentPlaylist"}, {"Podcast27082", "setLoadedPlaylist"},
            {"Podcast27083", "setCurrentPlaylist"}, {"Podcast27084", "setCurrentPlaylist"}, {"Audio212702", "setPlaylist"},
            {"Audio212902", "setCurrentPlaylist"}, {"Audio212906", "setCurrentPlaylist"}, {"Audio212910", "setLoadedPlaylist"}};
        // loadedPlaylist is static. It is cleared so that a playlist left over from an earlier
        // test cannot answer the PLAY.
        AudioService.loadedPlaylist = null;
        // Every media source reports 60000 ms of length and is prepared with no delay, so the
        // player can start any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (final String[] m : managers) {
            final Class<?> type = Class.forName(PKG + m[0] + "_PlaylistManager");
            final Service manager = this.manager(type, PKG + m[0] + ".PlaylistManager.");
            final Playlist skeleton = this.skeleton(m[0]);
            type.getDeclaredMethod(m[1], Playlist.class).invoke(null, skeleton);
            // Only the first broadcast matters here; the save broadcast that follows is not
            // checked.
            assertEquals(m[0], "PLAYLIST_EXPANDED", this.handle(manager, this.expandIntent(manager, PKG + m[0] + ".PlaylistManager.", m[0])).get(0));
            // Asked for a track of the playlist by its id alone, the player plays it from the expanded playlist.
            player.onStartCommand(new Intent(PKG + "audio.action.PLAY").putExtra(PKG + "extra.PLAYLIST_ID", skeleton.id)
                    .putExtra(PKG + "extra.TRACK_INDEX", 5), 0, 1);
            // Index 5 of the expanded order is the stream titled Live. If the player has no
            // current track, the null fails the check, naming the manager.
            assertEquals(m[0], "Live", player.hasCurrentTrack() ? player.getCurrentItem().title : null);
        }
    }

    // Creates the service and listens to its broadcasts as the pages do.
    private Service manager(final Class<?> type, final String prefix) {
        // The filter catches the five broadcast names under the given prefix. An intent matches
        // only if all of its categories are in the filter, so adding DEFAULT also lets broadcasts
        // that carry it through.
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                PlaylistManagerTest.this.received.add(intent);
            }
        }, filter);
        // The service is only created, not started, so intents reach it only through handle or
        // direct onStartCommand calls.
        return Robolectric.buildService(type.asSubclass(Service.class)).create().get();
    }

    // Handles the intent as the service's worker thread does; gives the broadcasts that follow.
    private List<String> handle(final Service manager, final Intent intent) throws Exception {
        // Cleared first, so the result holds only this intent's broadcasts.
        this.received.clear();
        // getDeclaredMethod looks only at the service's own class, so each manager must declare
        // onHandleIntent itself. The call runs the job to the end on the test thread.
        manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        // LocalBroadcastManager delivers through the main looper, so idling it hands the queued
        // broadcasts to the receiver before they are read.
        ShadowLooper.idleMainLooper();
        final List<String> names = new ArrayList<>();
        for (final Intent broadcast : this.received) {
            final String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Everything up to "broadcast." is cut off. For example, the prefix plus
            // "broadcast.ERROR" with status CANCELLED_LOADING becomes "ERROR CANCELLED_LOADING";
            // with no status, only the name is left.
            names.add(broadcast.getAction().replaceAll(".*broadcast\\.", "") + (status == null ? "" : " " + status));
        }
        return names;
    }

    // The playlist a page hands over before expanding.
    private Playlist skeleton(final String page) {
        // The skeleton holds only a name, page plus "/podcast_playlist". The id the player test
        // sends is whatever build() gives it.
        final Playlist.Builder builder = new Playlist.Builder(this.app);
        builder.name = page + "/podcast_playlist";
        return builder.build();
    }

    private Intent expandIntent(final Service manager, final String prefix, final String page) {
        // Every manager gets the same Podcast27081 arrays, so each one expands to the same six
        // tracks. Only the action prefix and the file name are the manager's own.
        return new Intent(prefix + "action.EXPAND", null, this.app, manager.getClass())
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast27081_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast27081_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast27081_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast27081_track_types)
                .putExtra(EXTRA + "FILENAME", page + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * With all set, date, description and playlist id are added, so a loaded playlist can be
     * compared with the expanded one in full.
     */
    private List<String> tracks(final Playlist playlist, final boolean all) {
        final List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            final AudioItem item = playlist.getItem(i);
            tracks.add(item.title + " " + item.duration + " " + item.source + " " + item.url
                    + (all ? " " + item.date + " " + item.description + " " + playlist.id : ""));
        }
        return tracks;
    }
}
