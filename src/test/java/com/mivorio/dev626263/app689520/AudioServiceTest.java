/*
 * Tests AudioService and SetRingtoneService on their own, with no page. setUp writes a saved
 * playlist, loads it as the manager would and binds the service through its binder. Each test then
 * sends action intents with startCommand and drains the main looper. It checks the local
 * broadcasts the listener gathered, in the order they came. ShadowMediaPlayer is told each
 * source's duration or an exception, so preparing, playing and ending all follow the looper's
 * clock. tearDown undoes what lives past one test: the receiver, the service, the loaded-playlist
 * hook and the registered cache.
 */
package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService and SetRingtoneService through their own intents, binder and local broadcasts.
 * ShadowMediaPlayer stands for the device's player; each test tells it what the sources hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * P is the package prefix shared by action names, extra keys and class names in the intents.
     */
    private static final String P = "com.mivorio.dev626263.app689520.";
    private static final String RINGTONE = P + "SetRingtoneService.";
    /**
     * The URLs only name sources for the shadow player; the tests open no connection.
     */
    private static final String BONUS = "http://127.0.0.1:8626/bonus.mp3";
    private static final String LIVE = "http://127.0.0.1:8626/stream";
    private static final String ID = "Podcast27081/podcast_playlist_5";
    // The playlist as its manager saves it: a remote file, an asset and a live stream.
    private static final String PLAYLIST = "{\"timestamp\":0,\"id\":\"" + ID + "\",\"repeatMode\":\"OFF\","
            + "\"playbackOrder\":\"SEQUENTIAL\",\"advanceMode\":\"MANUAL\",\"items\":["
            + "{\"title\":\"Bonus\",\"url\":\"" + BONUS + "\",\"type\":\"REMOTE\"},"
            + "{\"title\":\"Silence\",\"url\":\"silence.wav\",\"type\":\"ASSET\"},"
            + "{\"title\":\"Live\",\"url\":\"" + LIVE + "\",\"type\":\"STREAM\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast of the registered actions is added in arrival order. JUnit makes a new
     * instance per test, so this list starts empty each time.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            heard.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private long assetLength;
    /**
     * Raised before each start, so every command has its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Asset sources are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened by its path inside its folder. The transform makes its key depend on
        // the offset, so the service's own opening of the same asset hits this entry.
        try (AssetFileDescriptor asset = app.getAssets().openFd("Podcast27081/silence.wav")) {
            // A duration of one second lets aTrackThatEndsStopsUnlessItRepeats pass the track's
            // end by idling. A preparation delay of zero prepares it at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            assetLength = asset.getLength();
        }
        // Bonus lasts one minute and the stream one hour, so neither ends while a test runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BONUS), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addAction(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        // A filter matches an intent only if it holds every category the intent has. The default
        // category is added so broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        // The file is written, then read by the same loader the app uses, so the service gets a
        // playlist just as it was saved.
        Files.write(app.getFileStreamPath("Podcast27081_playlist.json").toPath(), PLAYLIST.getBytes(StandardCharsets.UTF_8));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Podcast27081_playlist.json");
        // As a page does once bound.
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind returns a ServiceBinder whose serviceReference points to the service instance.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(action("START"))).serviceReference.get();
        service.setPlaylist(loader.getPlaylist(app));
        // This matches the PLAYER_TYPE extra that every action carries and the 2 seen in the state
        // broadcasts.
        service.playerType = 2;
        service.setActive(true);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        controller.destroy();
        // Clears the static hook so the next test's service sees no playlist from this one.
        AudioService.onPlaylistLoaded(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private static Intent action(final String action) {
        return new Intent(P + "audio.action." + action, null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 2);
    }

    private static Intent play(final int index) {
        return action("PLAY").putExtra(P + "extra.TRACK_INDEX", index);
    }

    private void start(final Intent intent) {
        // Idling right after each command lets prepare, state changes and broadcasts finish before
        // the next command.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The extras of each broadcast of that kind, joined by spaces.
    private List<String> heard(final String action, final String... extras) {
        final List<String> values = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith(action)) {
                final StringBuilder value = new StringBuilder();
                for (String extra : extras) {
                    final Object o = intent.getExtras().get(P + "extra." + extra);
                    value.append(value.length() > 0 ? " " : "").append(o instanceof AudioItem ? ((AudioItem) o).url : o);
                }
                values.add(value.toString());
            }
        }
        return values;
    }

    @Test
    public void playPauseResumeAndStopATrack() {
        start(play(1));
        // The foreground notification must open the Podcast27081 page and mark that it came from
        // the notification.
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        final Intent page = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Podcast27081 true", page.getComponent().getClassName() + " " + page.getBooleanExtra("fromNotification", false));
        start(action("PAUSE"));
        // Playing the paused index again resumes it, so it broadcasts Playing with no second
        // Preparing.
        start(play(1));
        start(action("STOP"));
        assertEquals(Arrays.asList("Preparing 2 silence.wav", "Playing 2 silence.wav", "Paused 2 silence.wav",
                "Playing 2 silence.wav", "Stopped 2 silence.wav"), heard("STATE_CHANGED", "STATE", "PLAYER_TYPE", "CURRENT_ITEM"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        // Traced: play(0) gives 0. PREVIOUS at the start does nothing. NEXT gives 1, then 2, and a
        // third NEXT at the end does nothing. With all tracks repeating, NEXT wraps to 0 and
        // PREVIOUS wraps back to 2, giving "0 1 2 0 2".
        start(play(0));
        start(action("PREVIOUS"));
        start(action("NEXT"));
        start(action("NEXT"));
        start(action("NEXT"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(action("NEXT"));
        start(action("PREVIOUS"));
        assertEquals(Arrays.asList("0", "1", "2", "0", "2"), heard("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aTrackThatEndsStopsUnlessItRepeats() {
        // The one-second asset ends at 1000 ms and starts again, which is the second
        // TRACK_CHANGED. With repeat off, that second run ends by 2000 ms, inside the next 1500
        // ms, and playback stops.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(play(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList("1", "1"), heard("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void playFromASavedPositionAndSeek() {
        // The saved position is broadcast first as 2000, then the seek as 500, both with the
        // remote file's URL.
        start(play(0).putExtra(P + "extra.SEEK_TO", 2000));
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("2000 " + BONUS, "500 " + BONUS), heard("POSITION_CHANGED", "SEEK_POSITION", "FILE"));
        assertEquals(500, service.getCurrentPosition());
    }

    @Test
    public void aSourceThatFailsIsAnErrorAndStops() {
        // The stream's data source now throws, so no Preparing is broadcast. The error text joins
        // the track's title with the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("Connection refused"));
        start(play(2));
        assertEquals(Arrays.asList("Unable to play Live: Connection refused"), heard("broadcast.ERROR", "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Stopped"), heard("STATE_CHANGED", "STATE"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndKeepsItsPosition() {
        // The remote URL is marked as downloaded to a local path. The URL itself throws "offline",
        // so playback only works if the service uses the file.
        final AudioCacheMap cache = new AudioCacheMap(10, null);
        final String file = cache.createFilePath(BONUS);
        cache.setPath(BONUS, file);
        cache.setDownloaded(BONUS, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addException(DataSource.toDataSource(BONUS), new IOException("offline"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        start(play(0).putExtra(P + "extra.SEEK_TO", 3000));
        start(action("PAUSE"));
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), heard("STATE_CHANGED", "STATE"));
        // Pausing saves the player's position into the cache under the track's URL. Nothing ran
        // between the seek to 3000 and the pause.
        assertEquals(3000, cache.getPosition(BONUS));
    }

    @Test
    public void aPlaylistThePlayerLacksIsLoadedByItsManagerFirst() {
        // Without a playlist, the service must use the PendingIntent to start the manager.
        // Robolectric records that start, and the test runs the manager's handler on it by hand.
        service.setPlaylist(null);
        final Intent load = Podcast27081_PlaylistManager.createLoadIntent(app, "Podcast27081_playlist.json");
        start(play(1).putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast27081_PlaylistManager.getKeyPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        final Podcast27081_PlaylistManager manager = Robolectric.buildService(Podcast27081_PlaylistManager.class).create().get();
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the manager's load reaches the service, the requested index 1, the asset, plays
        // from the playlist with the given ID.
        assertEquals(ID + " silence.wav Playing", service.getPlaylist().id + " " + service.getCurrentItem().url + " " + service.getState());
    }

    private Intent ringtone(final AudioItem item) {
        return new Intent(app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", "Podcast27081").putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void anAssetBecomesTheRingtone() {
        // Item 1 is the silence.wav asset. Its copy must sit in a Ringtones folder with the
        // asset's exact byte length.
        Robolectric.buildIntentService(SetRingtoneService.class, ringtone(service.getPlaylist().getItem(1))).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor set = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_RINGTONE), new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(set.moveToFirst());
            final File copied = new File(set.getString(0));
            assertEquals("Ringtones " + assetLength, copied.getParentFile().getName() + " " + copied.length());
        }
        assertEquals(1, heard("RINGTONE_SET").size());
    }

    @Test
    public void aMissingFileIsAnError() {
        // gone.wav is not among the assets, so opening it fails. Only the error broadcast is sent,
        // and no default ringtone is set.
        Robolectric.buildIntentService(SetRingtoneService.class, ringtone(new AudioItem("Gone", "gone.wav", null,
                AudioItem.Type.ASSET))).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard("SetRingtoneService.ERROR").size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
