/*
 * Runs one MediaPlayer at a time for whichever page playlist it was last told to play. The start
 * commands PLAY, PAUSE, STOP, PREVIOUS and NEXT drive the state, Stopped, Preparing, Playing or
 * Paused. Every state change is mirrored onto the playlist, broadcast as STATE_CHANGED, and turned
 * into foreground start or stop. prepare opens each track, onPrepared starts it unless a pause
 * came first, and onCompletion decides whether to move on. While the active flag is set, the
 * shared cache map supplies downloaded files and stores paused positions.
 */
package com.mivorio.dev626263.app689520;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a page's playlist with MediaPlayer. Pages start it with the actions below and bind it
 * (onBind gives a ServiceBinder) to hand it their playlist and read its state; it tells them what
 * happens with local broadcasts. While it plays, a notification leads back to the page.
 * It also takes the playlist managers' news: the player keeps the playlists a manager loaded and
 * expanded last, and plays the newer of them for their id.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused can be entered from Playing or
     * from Preparing.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * Prefixes for start actions, extras and outgoing broadcasts; the pause action, for example,
     * is ACTION + "PAUSE".
     */
    private static final String ACTION = "com.mivorio.dev626263.app689520.audio.action.";
    private static final String EXTRA = "com.mivorio.dev626263.app689520.extra.";
    private static final String BROADCAST = "com.mivorio.dev626263.app689520.broadcast.";
    // The audio cache the pages keep, with the downloaded files and the saved positions.
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Id of the channel created in onCreate, used by the playback notification.
     */
    private static final String CHANNEL = "audio_player";

    /**
     * The playlists last passed to onPlaylistLoaded and onPlaylistExpanded; volatile, so a value
     * set on another thread is seen by play, which reads each one once in latestPlaylist.
     */
    static volatile Playlist loadedPlaylist;

    static volatile Playlist expandedPlaylist;

    // The kind of page that uses the player; the podcast pages set 2.
    public int playerType;
    // The playlist index of the track in the player; -1 for none.
    public int currentIndex = -1;
    /**
     * The playlist being played; its cursor marks the playing track and its state field follows
     * setState.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by setActive; while false, cache() returns null and every cache step is skipped.
     */
    private boolean active;
    /**
     * Null when nothing is open; release frees it and sets it back to null.
     */
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; isPrepared checks it together with player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * The TITLE sent with PLAY, or null to use the item's own title.
     */
    private String title;
    /**
     * Decided in prepare: true when the downloaded copy is played instead of the URL.
     */
    private boolean fromCache;
    // Where to start once prepared; -1 for the beginning.
    private int startPosition = -1;
    /**
     * Non-null only while a PLAY waits for a manager's answer.
     */
    private BroadcastReceiver managerReceiver;

    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, this.getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder on each bind; AudioPage reads the service from its serviceReference.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent == null ? null : intent.getAction();
        if (action == null) {
            // START_NOT_STICKY means the system does not recreate the service with a null intent
            // after killing it.
            return START_NOT_STICKY;
        }
        // The extra falls back to the current value, so the type stays until a command names
        // another one.
        this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        // The podcast pages pair player type 2 with the cache, as does the play intent a download fires.
        if (this.playerType == 2) {
            this.setActive(true);
        }
        if (action.equals(this.getPlayAction())) {
            this.play(intent, true);
        } else if (action.equals(this.getPauseAction())) {
            this.pause();
        } else if (action.equals(this.getStopAction())) {
            this.stop();
            // stopSelf ends the started state; a page still bound keeps the service alive until it
            // unbinds.
            this.stopSelf();
        } else if (action.equals(this.getPrevAction())) {
            // A new track is opened only when the cursor actually moved, as the boolean reports;
            // otherwise playback is left as it is.
            if (this.playlist != null && this.playlist.previousTrack()) {
                this.prepare(this.playlist.getCurrentIndex(), -1, null);
            }
        } else if (action.equals(this.getNextAction())) {
            if (this.playlist != null && this.playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                this.prepare(this.playlist.getCurrentIndex(), -1, null);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player and drops any pending wait, so no receiver outlives the service.
        this.release();
        this.stopWaitingForManager();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** The player takes the playlist as it is; what it plays goes on until it is told otherwise. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist takes on the player's current state, so a page reading it sees, for
            // example, Playing at once.
            playlist.state = this.state;
        }
    }

    /**
     * While active, the player works with the audio cache: it plays downloaded tracks from their
     * files and keeps each track's position there for the pages (their "start the audio cache too").
     */
    public void setActive(final boolean active) {
        this.active = active;
    }

    public void seekTo(final int ms) {
        if (this.isPrepared()) {
            this.player.seekTo(ms);
            // Tells listeners the new position and the file, e.g. SEEK_POSITION 30000 with the
            // current item's url.
            this.broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms)
                    .putExtra(EXTRA + "FILE", this.currentItem.url));
        }
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            // Ignored when no playlist is held.
            this.playlist.repeatMode = repeatMode;
        }
    }

    // In ms; -1 when nothing is prepared.
    public int getCurrentPosition() {
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    // In ms; -1 when nothing is prepared.
    public int getDuration() {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return this.state == PlaybackState.Preparing;
    }

    public boolean isPrepared() {
        return this.player != null && this.prepared;
    }

    // Whether the current track comes over the network.
    public boolean isCurrentStreaming() {
        // Only ASSET counts as local; REMOTE, STREAM and PODCAST items count as streaming unless
        // played from the cache.
        return this.currentItem != null && this.currentItem.source != AudioItem.Type.ASSET && !this.fromCache;
    }

    public boolean isFromCache() {
        return this.fromCache;
    }

    public boolean hasCurrentTrack() {
        return this.currentItem != null;
    }

    // The title the track was played under, else its own; no_track when there is none.
    public String getCurrentTitle() {
        // PLAY with TITLE "Episode 1" shows that title; without TITLE the item's own title is
        // shown; with no item it is the no_track string.
        final String title = this.title != null ? this.title : this.currentItem != null ? this.currentItem.title : null;
        return title != null ? title : this.getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        // SEQUENTIAL when no playlist is held.
        return this.playlist != null ? this.playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public String getPlayAction() {
        // Pages build their intents from these getters, so the action strings stay in one place.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * PLAY: the track TRACK_INDEX (else the playlist's current one) from SEEK_TO ms; the paused
     * track resumes. A PLAYLIST_ID the player does not hold is first loaded by its page's
     * playlist manager (PLAYLIST_LOAD_INTENT, answered under PLAYLIST_MANAGER_PREFIX).
     */
    private void play(final Intent intent, final boolean mayLoad) {
        final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Both stored playlists are read once here and compared below.
        final Playlist latest = latestPlaylist(id);
        // Example: the player holds id "x" with timestamp 10 and a manager has since loaded "x"
        // with timestamp 12, so the newer copy replaces it. Without a PLAYLIST_ID extra the held
        // playlist is used as it is.
        if (id != null && (this.playlist == null || !id.equals(this.playlist.id)
                || latest != null && latest.timestamp > this.playlist.timestamp)) {
            if (latest != null) {
                this.setPlaylist(latest);
            } else if (mayLoad && this.waitForManager(intent)) {
                return;
            } else {
                this.fail(this.getString(R.string.error_no_playlist));
                return;
            }
        }
        if (this.playlist == null) {
            this.fail(this.getString(R.string.error_no_playlist));
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used; without SEEK_TO, -1 means no
        // seek.
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", this.playlist.getCurrentIndex());
        final int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        final AudioItem item = this.playlist.getItem(index);
        // The same url is already prepared, so it resumes, or restarts from the seek point,
        // without reopening; a playing track tapped again lands here too.
        if (item != null && this.isPrepared() && this.currentItem != null && item.url.equals(this.currentItem.url)) {
            this.playlist.setCurrentIndex(index);
            this.currentIndex = index;
            if (seek >= 0) {
                this.seekTo(seek);
            }
            this.player.start();
            this.setState(PlaybackState.Playing);
        } else if (item != null) {
            // The cursor moves before prepare, which reads the item at the same index.
            this.playlist.setCurrentIndex(index);
            this.prepare(index, seek, intent.getStringExtra(EXTRA + "TITLE"));
        } else {
            this.fail(this.getString(R.string.error_could_not_get_selected_item));
        }
    }

    // The newer of the playlists the managers loaded and expanded last under this id; null for none.
    private static Playlist latestPlaylist(final String id) {
        final Playlist loaded = loadedPlaylist;
        final Playlist expanded = expandedPlaylist;
        // For id "a": loaded "a" at 3 and expanded "a" at 5 give the expanded one; with equal
        // timestamps loaded wins; if loaded holds another id, expanded wins whatever its time. A
        // null id matches neither.
        if (expanded != null && expanded.id.equals(id) && (loaded == null || !expanded.id.equals(loaded.id)
                || expanded.timestamp > loaded.timestamp)) {
            return expanded;
        }
        return loaded != null && loaded.id.equals(id) ? loaded : null;
    }

    // Sends the manager's load intent and plays once the manager has loaded the playlist.
    private boolean waitForManager(final Intent intent) {
        // AudioPage.play sends both; without either one, play fails instead of waiting.
        final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        final String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (load == null || prefix == null) {
            return false;
        }
        // Only one wait at a time: a newer PLAY replaces an earlier pending one.
        this.stopWaitingForManager();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // NOT_LOADED and ERROR both end the wait with error_no_playlist.
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent answer) {
                // The receiver acts only once: it unregisters itself before replaying or failing.
                AudioService.this.stopWaitingForManager();
                if (answer.getAction().endsWith(".PLAYLIST_LOADED")) {
                    AudioService.this.play(intent, false);
                } else {
                    AudioService.this.fail(AudioService.this.getString(R.string.error_no_playlist));
                }
            }
        };
        // Registered before send, so an answer that comes at once is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.managerReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent ends the wait; play then reports error_no_playlist.
            this.stopWaitingForManager();
            return false;
        }
        return true;
    }

    private void stopWaitingForManager() {
        if (this.managerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.managerReceiver);
            this.managerReceiver = null;
        }
    }

    /**
     * Opens the track at index of the playlist in a new player: an asset from the playlist's
     * folder, a downloaded track from its file while active, anything else by its URL.
     */
    private void prepare(final int index, final int seek, final String title) {
        // Any previous player is freed first, which also resets prepared to false.
        this.release();
        final AudioItem item = this.playlist.getItem(index);
        this.currentIndex = index;
        this.currentItem = item;
        this.title = title;
        this.startPosition = seek;
        final AudioCacheMap cache = this.cache();
        // Assets always play from the APK; the cache copy is used only while active, since cache()
        // is null otherwise.
        this.fromCache = item.source != AudioItem.Type.ASSET && cache != null && cache.isDownloaded(item.url);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.source == AudioItem.Type.ASSET) {
                final String folder = this.playlist.audioFolder;
                final AssetFileDescriptor asset = this.getAssets().openFd(
                        folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
                this.player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                asset.close();
            } else {
                this.player.setDataSource(this.fromCache ? cache.getFilePath(item.url) : item.url);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An open failure sends ERROR and stops, and no TRACK_CHANGED is sent for that track.
            this.fail(this.getString(R.string.unable_to_play, item.title, e.getMessage()));
            return;
        }
        // Index and title go out before the state change, so pages know the track when
        // STATE_CHANGED arrives.
        this.broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        this.broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "TITLE", this.getCurrentTitle()));
        // Preparing also brings up the foreground notification through setState.
        this.setState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        // Set before seeking, because seekTo does nothing unless isPrepared is true.
        this.prepared = true;
        // Greater than 0, so both -1 and 0 start at the beginning with no seek broadcast.
        if (this.startPosition > 0) {
            this.seekTo(this.startPosition);
        }
        // A PAUSE that came while preparing leaves it paused.
        if (this.state == PlaybackState.Preparing) {
            player.start();
            this.setState(PlaybackState.Playing);
        }
    }

    // The next track starts by itself only when the playlist says so, or when it repeats the track.
    @Override
    public void onCompletion(final MediaPlayer player) {
        // The finished player is freed at once; isPrepared is false from here on.
        this.release();
        final AudioCacheMap cache = this.cache();
        if (cache != null) {
            // The finished track's saved position goes back to 0, so it starts from the beginning
            // next time.
            cache.setPosition(this.currentItem.url, 0);
        }
        final Playlist playlist = this.playlist;
        // With MANUAL advance and no ONE_TRACK repeat, or when advance returns false, the player
        // stops here.
        if (playlist != null && (playlist.advanceMode == Playlist.AdvancePolicy.AUTOMATIC
                || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            this.prepare(this.playlist.getCurrentIndex(), -1, null);
        } else {
            this.setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        this.fail(this.getString(R.string.unable_to_play, this.currentItem.title, "error " + what + ", " + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Playing: the player pauses and its position is kept. Preparing: only the state changes,
        // so onPrepared won't start it. Other states: nothing happens.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            this.savePosition();
            this.setState(PlaybackState.Paused);
        } else if (this.state == PlaybackState.Preparing) {
            this.setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position is read from the player, so it is saved before release.
        this.savePosition();
        this.release();
        this.setState(PlaybackState.Stopped);
    }

    private void fail(final String message) {
        this.release();
        this.broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        // Stopped also takes the service out of the foreground.
        this.setState(PlaybackState.Stopped);
    }

    private void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // Reset even when there was no player.
        this.prepared = false;
    }

    private AudioCacheMap cache() {
        // The same map name that AudioItem.isCached reads.
        return this.active ? AudioCacheService.getCache(CACHE_FILE) : null;
    }

    // A live stream has no position to keep.
    private void savePosition() {
        final AudioCacheMap cache = this.cache();
        // Needs a prepared player, because the position is read from it.
        if (cache != null && this.isPrepared() && this.currentItem.source != AudioItem.Type.STREAM) {
            cache.setPosition(this.currentItem.url, this.player.getCurrentPosition());
        }
    }

    private void setState(final PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.state = state;
        }
        // CURRENT_ITEM travels as a Parcelable AudioItem, null when no track is set.
        this.broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", this.playerType).putExtra(EXTRA + "CURRENT_ITEM", this.currentItem));
        // Paused and Stopped leave the foreground; stopForeground(true) also removes the
        // notification.
        if ((state == PlaybackState.Playing || state == PlaybackState.Preparing) && this.playlist != null) {
            // Posted again on each Playing or Preparing, so the notification's title follows the
            // track.
            this.startForeground(R.id.audio_player_notification, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(this.getCurrentTitle())
                    .setContentText(this.playlist.title).setContentIntent(this.pageIntent()).setOngoing(true)
                    .setShowWhen(false).build());
        } else {
            this.stopForeground(true);
        }
    }

    // The playlist's list page, named like the playlist's asset folder (the id's first part).
    private PendingIntent pageIntent() {
        // With an audioFolder of "Audio212902", the target class is the package name followed by
        // ".Audio212902".
        final Intent page = new Intent().setClassName(this, this.getPackageName() + "." + this.playlist.audioFolder)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        return PendingIntent.getActivity(this, 0, page, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void broadcast(final Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, which the receiving filters list.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
