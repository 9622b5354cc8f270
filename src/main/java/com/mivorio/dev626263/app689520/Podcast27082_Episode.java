/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel or delete it. In onStart the activity binds to AudioService, which does
 * the playback, and to AudioCacheService, which handles downloads, saved positions and per-file
 * status, and it registers local broadcast receivers for the audio service, the file downloader
 * and the cache. onStop unbinds both services and unregisters the receivers. Each receiver filters
 * events by comparing a URI or playlist index with the shown episode, held in trackIndex. It then
 * updates the status text, seek bar, play/pause buttons and menus. Most playback actions go ahead
 * only when the service's playlist is this playlist and its current index equals trackIndex.
 */
package com.mivorio.dev626263.app689520;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The shown episode is playlist.getItem(trackIndex), and its url is the key for every cache call.
 * Service and cache references are null whenever their connection is absent, so nearly every
 * helper checks them before use.
 */
public class Podcast27082_Episode extends MivorioActivity {

    // region Private Members
    private static boolean PODCAST27082_ENABLE_DOWNLOADS = true;

    /**
     * Toggles the current-time label while the shown episode is paused. startBlinking starts it
     * and stopBlinking stops it, which also forces the label back to visible.
     */
    private BlinkTimer blinker;
    /**
     * Visibility to apply on the next blinker tick. It flips after every tick, so the label
     * alternates visible and invisible.
     */
    private boolean blinkVisible;

    // Playlist and playlist item index
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, or -1 before showEpisode accepts an index that
     * getItem resolves. It is saved under "Track" across recreation and compared with the
     * service's current index to decide whether controls act on this episode.
     */
    private int trackIndex = -1;

    /**
     * Looked up once in onCreate while still -1, then used to build a podcast title string in
     * showEpisode.
     */
    int podcastId = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareItem = true;
    /**
     * Mode used by the play button and the Play context entry. onStart overwrites it from
     * preferences each time the screen starts.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Posts the delayed status restore after a cached file is deleted. Being main-thread bound,
     * its runnable can touch views directly.
     */
    private final Handler handler = new Handler();

    /**
     * Play and pause buttons swap visibility in updateControls, and exactly one of them is shown
     * for a given playing flag.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container whose click listener updateControls switches between the play and pause listeners,
     * so a tap on it always matches the visible button.
     */
    private View buttonsView;

    /**
     * Single listener instances reused by updateControls, so switching the container's listener
     * allocates nothing.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Used for every receiver registration and unregistration, so the broadcasts handled here
     * arrive through the local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is null while unregistered. onStart registers only when the field is null and
     * onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Handles AudioCache broadcasts about downloads, deletions, errors and status changes for the
     * shown episode.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * cacheBindRequested is set before bindService returns a connection, so a second onStart
     * before the callback does not bind again. onStop unbinds when either flag is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Recreated in onStart for each new bind request and passed to unbindService in onStop.
     */
    private ServiceConnection cacheServiceConnection;
    /**
     * Null until the cache connection delivers the service and again after onStop. Menus and
     * status updates fall back to hidden or unchanged while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Looked up lazily by the setters. The blinker and stopBlinking use the current-time view only
     * once it has been found.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * statusView and seekBar are cleared in onStop, so the next use looks them up again from the
     * current layout.
     */
    private TextView statusView;
    private SeekBar seekBar;

    /**
     * audioBindRequested marks a pending bindService call. audioServiceBound becomes true only
     * once the connection delivers a non-null service.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private AudioService audioService;

    /**
     * Looked up on first use by the download receivers and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Start value kept only when applyColors gets no swatch color and the theme attribute lookup
     * returns 0.
     */
    private int accentColor = -536870913;
    /**
     * Last swatch color from onToolbarSwatchReady, applied to the controls and header backgrounds.
     */
    private int toolbarColor;

    // Menu items
    private MenuItem gotoTrackItem;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why updateMenuItems
     * and updateGotoItem check each one.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // endregion

    // region Protected Members
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent named "material" can be reached from this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27082_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    // endregion

    // region Private Classes
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED only refreshes the menu, and only for either of the two cache file names used
            // with setCurrentFile and startMergeAndDelete in onStart.
            if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED".equals(action)) {
                // Audio cache data has been loaded so refresh menu as context may have changed
                String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast27082_cache.dat"))) {
                    // Downloaded state may now differ, which changes which of the download, cancel
                    // and delete items are visible.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download has started
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                // A missing or empty URI is skipped before it is compared with the shown episode.
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether current episode is the one being downloaded
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // Only the menu changes here. The status line is left to the progress and
                        // STATUS_CHANGE broadcasts.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download has finished or is already in cache
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether current episode is the one being downloaded
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // The progress bar is hidden for both a fresh download and a file that was
                        // already cached.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Store the downloaded state, with the current position if the player holds it
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            int currentPosition = -1;
                            if (audioService != null && audioService.getCurrentItem() != null
                                    && fromUri.equals(audioService.getCurrentItem().url))
                                currentPosition = audioService.getCurrentPosition();

                            if (currentPosition != -1) {
                                audioCacheService.setPositionAndState(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED".equals(action)) {
                // File deleted
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether current episode is the one being deleted
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // The deleted message is shown immediately and replaced 4500 ms later.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Later replace the message with the playback or cache status
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        // Playing and paused take priority over the cache status.
                                        // With no service, the cache status alone decides the
                                        // text.
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, independently of the delayed status restore.
                        Toast.makeText(Podcast27082_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether current episode is the one being cancelled
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR".equals(action)) {
                // An error occurred in the audio cache
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether current episode is the one that had the error
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // A non-empty message is formatted into the error string. Otherwise the
                        // generic ERROR label is shown.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status of file has been changed
                String file = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILE");
                if (file != null && file.length() > 0) {
                    // Check whether current episode is the one being status changed
                    String currentFile = getCurrentFile();
                    if (file.equals(currentFile)) {
                        String status = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATUS");
                        if (status != null) {
                            // valueOf needs the exact enum constant name, and any other string
                            // throws IllegalArgumentException.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                            setStatusText(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader progress, cancel and error broadcasts, and acts only on those whose
     * URI is the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress.
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether current episode is the one being downloaded
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // A missing extra reads as 0. A total of 0 selects the branch that shows
                        // bytes without a fraction.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev626263.app689520.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev626263.app689520.extra.TOTAL_BYTES", 0);

                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both sizes go through the same conversion, so the bar's fill stays
                            // proportional to bytes received.
                            int progress = TimeFormatter.toKb(progressBytes);
                            int total = TimeFormatter.toKb(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                // The bar disappears once progress reaches the total. For example,
                                // equal converted values hide it while the last status message
                                // remains.
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // Don't have total size
                            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // A running download can change whether download or cancel should be
                        // visible.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether current episode is the one being downloaded
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        // Cancel and error both remove the progress bar, as a finished download
                        // does in the cache receiver.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether current episode is the one that had error
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Adopts or shares the service's playlist on connect, then refreshes the seek bar, the menu
     * and the paused blink.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder holds a reference to the service. If get() returns null, the method
            // returns before audioServiceBound is set.
            ServiceBinder binderBridge = (ServiceBinder) service;
            audioService = (AudioService) binderBridge.serviceReference.get();

            if (audioService == null)
                return;

            audioServiceBound = true;

            // As we now have the service ensure the seekbar is bound
            updateSeekBar();

            if (playlist != null) {
                // Update audio service to have same playlist
                Playlist serviceList = audioService.getPlaylist();
                // An idle service with no playlist takes this one. Player type 2 is the value this
                // screen sends in its intents and checks in broadcasts and on reconnect.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // For the same playlist, the service's instance is used, so its current index
                    // and state are shared rather than copied.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else {
                        // A different playlist replaces the service's only when that one is not
                        // preparing, playing or paused, so active playback elsewhere is not
                        // interrupted.
                        if (serviceList.state != AudioService.PlaybackState.Preparing && serviceList.state != AudioService.PlaybackState.Playing && serviceList.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The goto item depends on the service, so the menu is rebuilt once the service is
                // connected.
                supportInvalidateOptionsMenu();
                // Resumes the blink after reconnecting while this exact episode is paused.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null && AudioItem.areSame(track, audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // With no playlist of its own, the screen takes the service's playlist only if it
                // was started by this player type and for this class.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.playerType == 2) {
                    // Audio service has a playlist but we don't so use the audio service playlist
                    String className_ = getClass().getName();
                    // The class matches either by its full name or by containing the stored name
                    // fragment.
                    if (className_.equals(activePlaylist.className) || className_.contains((activePlaylist.classNameFragment))) {
                        playlist = activePlaylist;
                        // Shows the service's current index, so the screen opens on the episode
                        // being played.
                        showEpisode(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Both fields are reset here so later checks treat the service as absent until it
            // reconnects.
            audioServiceBound = false;
            audioService = null;
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reads the field at click time, so a mode changed in onStart applies to the next tap.
            playEpisode(Podcast27082_Episode.this.playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback itself checks that the service is on the shown episode.
            pausePlayback();
        }
    }

    /**
     * Handles AudioService state, position, track and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state has changed, handle state change
                String stateString = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATE");
                // A missing player type reads as 0, which never passes the check against 2 below.
                int playerType = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 0);
                AudioItem trackItem = intent.getParcelableExtra("com.mivorio.dev626263.app689520.extra.CURRENT_ITEM");

                // State updates apply only when the broadcast is for this player type and the
                // playlist's current index is the shown one with the same item. For example,
                // playback of track 3 while track 5 is shown goes to the else branch.
                if (playerType == 2 && playlist != null && trackItem != null && playlist.getCurrentIndex() == trackIndex && AudioItem.areSame(trackItem, playlist.getCurrentItem())) {
                    // The state string must be an exact PlaybackState constant name, or valueOf
                    // throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    updateControls(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        // Update seekbar max and start tracking
                        updateSeekBar();
                        stopBlinking();
                        // A cache status such as DOWNLOADED is shown in preference to PLAYING.
                        // PLAYING appears only when the cache reports NONE.
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Reset progress and stop blinking
                        resetProgress();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.url)) {
                                    // Buffering is shown only for downloadable episodes not yet in
                                    // the cache. Downloaded files start without this message.
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // If we've just started playing enable the menu item
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                } else {
                    // Another item is playing
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed, update UI
                String file = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILE");

                // Position updates for other files are ignored.
                if (isCurrentFile(file)) {
                    // The position uses the seek bar's millisecond scale. It is also saved in the
                    // cache so it survives leaving the screen.
                    int seek = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.formatTime(seek));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setPosition(file, seek);
                }
            } else if ("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed, nothing to update here
            } else if ("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
                int trackIndex = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only while the service plays
                // this playlist.
                if (trackIndex != Podcast27082_Episode.this.trackIndex && isPlaylistPlaying()) {
                    showEpisode(trackIndex);
                }
            } else if ("com.mivorio.dev626263.app689520.broadcast.ERROR".equals(action)) {
                // Error
                if (audioService != null) {
                    // Shown only while a service is connected.
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
    // endregion

    // region Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the blinker, inflates the controls, wires the buttons and tries to show an
        // episode from saved state or the intent. Binding and receivers are left to onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The first tick hides the label, because blinkVisible starts false and is flipped after
        // being applied. Later ticks alternate.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null)
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        });

        setToolbarTitle(R.string.Podcast27082_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub's place before the buttons are looked
            // up below.
            stub.setLayoutResource(R.layout.episode_controls);

            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Registered views open onCreateContextMenu on a long press.
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = this.findViewById(R.id.buttons);

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // The id is resolved only once, while still -1.
        if (podcastId == -1)
            podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev626263.app689520.Podcast27082");

        // Check for saved state
        if (savedInstanceState != null) {
            // A bundle without the key yields 0, not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showEpisode(trackIndex);
        }

        // If we didn't have a saved state then check the intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // The loaded playlist replaces the current one before the intent's index is
                // applied, so the index refers to it.
                playlist = Podcast27082_PlaylistManager.getLoadedPlaylist();
                showEpisode(trackIndex);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ActivityHelper.loadInlineAd(this, layout);

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme's toolbar color for the accents.
        applyColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tagColor) {
        // -1 means no swatch, so the backgrounds keep their current color and only the accent
        // colors are reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // A tagColor of -1 falls back to the theme color inside applyColors.
        applyColors(tagColor);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Intent that started the activity
        if (intent != null) {
            // Stored so that a later getIntent in onStart reads this intent's TRACK_INDEX.
            setIntent(intent);

            // See if we have a saved playlist
            Playlist savedPlaylist = Podcast27082_PlaylistManager.getLoadedPlaylist();
            if (savedPlaylist != null)
                playlist = savedPlaylist;

            // Check for track index extra
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An index of -1 leaves the shown episode unchanged.
            if (trackIndex != -1)
                showEpisode(trackIndex);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, only the header title is set.
        if (audioCacheService != null && playlist != null) {
            // Get current item
            AudioItem item = playlist.getItem(trackIndex);
            // Items that are missing, not downloadable or already downloaded go to the plain
            // playback entries.
            if (item == null || !item.isDownloadable() || audioCacheService.isDownloaded(getCurrentFile())) {
                // With no service, isCurrentPlaying() is false, so the condition below is true by
                // short circuit and Play is added without calling the service.
                if (audioService == null) {
                    // Audio service not available (or not running)
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Audio service exists
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Pause
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        // Pause is offered only while the service is playing this exact episode.
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop covers both playing and paused states of the shown episode.
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind
                if (seekBar != null && seekBar.getProgress() > 0) {
                    // Rewind appears only when the bar is past its start.
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(getCurrentFile())) {
                        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                    }
                }
            } else {
                // Download and play
                if (PODCAST27082_ENABLE_DOWNLOADS && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel download
                if (isQueuedOrDownloading(getCurrentFile())) {
                    // Cancel is offered for both queued and active downloads.
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream
                boolean doStream = true;
                String strName = getCurrentFile();
                if (audioCacheService != null) {
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(strName);
                    // Stream is withheld when the file is already streaming, downloading,
                    // downloaded, playing or paused. With no cache service it is always offered.
                    if (cacheStatus == CacheItem.CacheStatus.STREAMING ||
                            cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                            cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                            cacheStatus == CacheItem.CacheStatus.PLAYING ||
                            cacheStatus == CacheItem.CacheStatus.PAUSED) {
                        doStream = false;
                    }
                }
                if (doStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

                // Rewind
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // The cache service was checked at the top of this method, so it is non-null here.
                if (audioCacheService.isDownloaded(getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 15:
                // Play
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (isCurrentPlaying())
                    pausePlayback();
                break;

            case 12:
                // Download
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // A fresh request code is obtained for each pending intent built here.
                        int requestCode = RequestCodes.next();

                        // Set up pending intent for response from audio cache
                        PendingIntent pendingIntent = Podcast27082.buildPlayPendingIntent(this, playlist, trackIndex, item1.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
                            // The unbound path sends the same autoplay request as extras, with the
                            // pending intent included.
                            intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;

            case 14:
                // Stream
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;

            case 17:
                // Stop
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev626263.app689520.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case 18:
                // Rewind
                if (isPlaylistPlaying()) {
                    // Rewind resets the service, then the saved position, and moves the bar only
                    // when the shown episode is the one in the service.
                    audioService.seekTo(0);
                    // The position cleared in the cache is that of the playlist's current item,
                    // which may differ from the shown episode.
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCacheService.setPosition(item1.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case 19:
                // Delete episode from device
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Find specific items
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The extra argument goes to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            // Only show goto when another track of this playlist is current
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // For example, with the service on track 2 of this playlist and track 4 shown,
                // goto is visible. With track 2 shown, or no current track, it is hidden.
                gotoTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else
                gotoTrackItem.setVisible(false);
        }

        if (PODCAST27082_ENABLE_DOWNLOADS && audioCacheService != null && playlist != null) {
            // Get current item
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean doDownload = false;
            // Download-related items apply only to downloadable items that are not yet downloaded.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(file)) {
                doDownload = true;
            }
            if (downloadItem != null)
                downloadItem.setVisible(doDownload && canDownload(file));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(doDownload && isQueuedOrDownloading(file));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.share:
                // Builds "title (author, subtitle, date) url" from the parts present. For example,
                // title "Ep", author "A" and a parseable date give "Ep (A, <date>) <url>".
                // Subtitle only gives "Ep (S) <url>", and no extras give "Ep <url>".
                String shareText = "";
                String name = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String url = item1.url;
                        String title = item1.title;
                        String author = item1.author;
                        String subtitle = item1.album;
                        String pubDate = item1.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        boolean hasExtra = hasAuthor || hasSubtitle || hasPubDate;
                        // Without author, subtitle or date, the title goes out with no
                        // parentheses.
                        if (hasExtra) {
                            String newName = title + " (";
                            String delimiter = "";
                            if (hasAuthor) {
                                newName += author;
                                delimiter = ", ";
                                if (hasSubtitle) {
                                    newName += delimiter + subtitle;
                                }
                                if (hasPubDate) {
                                    // A date that DateParser cannot parse is left out, while the
                                    // other parts stay.
                                    Date conv = DateParser.parse(pubDate);
                                    if (conv != null) {
                                        newName += delimiter + DateUtils.formatDateTime(this, conv.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else {
                                if (hasSubtitle) {
                                    newName += subtitle;
                                    delimiter = ", ";
                                    if (hasPubDate) {
                                        Date conv = DateParser.parse(pubDate);
                                        if (conv != null) {
                                            newName += delimiter + DateUtils.formatDateTime(this, conv.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }
                            // Date only
                            if (!hasAuthor && !hasSubtitle && hasPubDate) {
                                Date conv = DateParser.parse(pubDate);
                                if (conv != null) {
                                    newName += DateUtils.formatDateTime(this, conv.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            newName += ")";
                            title = newName;
                        }
                        shareText = title + " " + url;
                    }
                    name = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text, or the activity title when there is no playlist, goes into the
                // listening_to string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, so a toast explains instead of
                    // navigating.
                    if (currentTrack != -1) {
                        showEpisode(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev626263.app689520.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    // Resets the service's current item. The saved position and the bar follow as
                    // in the rewind context entry.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCacheService.setPosition(item1.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            case R.id.download:
                // Download
                if (audioCacheService != null) {
                    // Same request as the context menu Download entry, with autoplay off.
                    audioCacheService.requestDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;

            case R.id.delete:
                // Delete episode from device
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    public void onStart() {
        // Runs in this order: resolve the playlist and episode, read the play mode, bind the audio
        // and cache services, register receivers, then refresh the seek bar.
        super.onStart();

        // Check for current playlist
        if (playlist == null) {
            // A playlist kept from earlier is not replaced by the manager's.
            playlist = Podcast27082_PlaylistManager.getLoadedPlaylist();
        }

        // Check for show episode
        if (playlist != null) {
            // A known index takes priority over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                // Enable showing of the current episode
                showEpisode(trackIndex);
            } else {
                // See if an intent has given a track to display
                Intent intent = getIntent();
                if (intent != null) {
                    // Check for track index extra
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showEpisode(trackIndex);
                    }
                }
            }
        }

        // Set initial play mode based on preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service, creating it if needed
        if (!audioServiceBound && !audioBindRequested) {
            // Set before binding, so a repeated onStart before the connection callback does not
            // bind twice.
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The player type extra tells the service which player is asking.
            intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running. Binding alone does not
            // call its start command.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            // The flag is set before the bind, as for the audio service.
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after onStop unbinds, until it
            // is stopped.
            startService(intent);

            cacheServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {

                    ServiceBinder binderBridge = (ServiceBinder) service;
                    // Unlike the audio connection, cacheBound is set even when the reference
                    // yields null. The null check below then skips the setup.
                    audioCacheService = (AudioCacheService) binderBridge.serviceReference.get();

                    cacheBound = true;

                    if (audioCacheService != null) {
                        // Selects the cache file and passes the podcast's own cache file to
                        // startMergeAndDelete. LOADED broadcasts naming either file refresh the
                        // menu.
                        audioCacheService.setCurrentFile("audio_cache.dat");
                        audioCacheService.startMergeAndDelete("Podcast27082_cache.dat");

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                updateStatusFor(item.url);

                                // The saved position is applied only when the service is not on
                                // this episode, so a live playback position is not overwritten.
                                if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentIndex != trackIndex)
                                    updateSeekFromCache(item.url);
                            }
                            updateMenuItems();
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    cacheBound = false;
                    audioCacheService = null;
                }
            };

            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Podcast27082_cache.dat");
        }

        // Register for broadcast messages from audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev626263.app689520.broadcast.ERROR");

            // The receivers match only broadcasts whose intents carry CATEGORY_DEFAULT, because a
            // filter rejects intents with categories it does not list.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register for broadcast messages from file downloader
        if (fileDownloaderReceiver == null) {
            // DOWNLOADED is in the filter, but the receiver acts only on progress, cancel and
            // error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Register for broadcast messages from cache service
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Set up UI
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle onSaveInstanceState) {
        super.onRestoreInstanceState(onSaveInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the track index is added. The playlist itself comes back from the playlist manager.
        super.onSaveInstanceState(savedInstanceState); /* This adds the view states */

        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save cache in case it hasn't already been saved
        AudioCacheService.saveCacheIfNeeded(this, audioCacheService);

        // Unbinds even when only a request was made, since bindService was called and the
        // connection must be released.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The next use looks these views up again.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads into the same layout as in onCreate.
        ActivityHelper.loadInlineAd(this, linearLayout);
    }
    // endregion

    // region Private Methods
    // region Getters
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * The cache status wins unless it is NONE. For example, DOWNLOADED stays DOWNLOADED, and NONE
     * or no cache service yields defaultStatus.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
        return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : defaultStatus;
    }

    /**
     * The shown episode's URL, which is the key for all cache calls and broadcast matching, or an
     * empty string when nothing is shown.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.url;
        }
        return "";
    }

    /**
     * Returns the bar's progress in milliseconds, or 0 without a bar. It is used as SEEK_TO when
     * playback starts.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    /**
     * True when the service holds this playlist, whatever its state or current index.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing cache service counts as not queued.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(file);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Downloadable unless already queued, downloading, downloaded or playing. For example, NONE,
     * CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(file);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Only an active download counts here, not a queued one.
     */
    private boolean isDownloading(String file) {
        return (audioCacheService != null && audioCacheService.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Rejects null and empty names before comparing with the shown episode.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Also requires the service's current index to equal the shown index. The playback state is
     * not checked.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * NONE stands in for every file while the cache service is absent.
     */
    private CacheItem.CacheStatus getCacheStatus(String file) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(file);
        else
            return CacheItem.CacheStatus.NONE;
    }

    /**
     * Compares the playlist's own current index with the shown index, independently of the
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    // endregion

    // region Setters
    private void applyColors(int swatchTagColor) {
        if (swatchTagColor == -1) {
            // Use theme toolbar color for tag color
            int id = ThemeAttributes.getAttrValue(this, R.attr.toolbar_theme);
            // An attribute value of 0 leaves the previous accent color in place.
            if (id != 0)
                accentColor = ThemeAttributes.toColor(ThemeAttributes.resolveReference(this, id));
        } else {
            accentColor = swatchTagColor;
        }

        // Apply colors
        ImageView buttonIcon = (ImageView) findViewById(R.id.play);
        if (buttonIcon != null)
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        buttonIcon = (ImageView) findViewById(R.id.pause);
        if (buttonIcon != null)
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    private void setStatusMessage(String message) {
        // The view is looked up lazily, so status calls before or after onStop still reach the
        // current layout.
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null)
            statusView.setText(message);
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            // STOPPED and READY clear the line. Every other status shows its label.
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY)
                statusView.setText(status.getLabel(this));
            else
                statusView.setText("");
        }
    }

    private void setCurrentTimeText(String currentText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(currentText);
    }

    private void setTotalTimeText(String totalText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
            timeTotalView.setText(totalText);
    }

    // endregion

    // region Actions
    // Adds an item unless the menu already has one with that id
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    private void startAudioService(Intent intent) {
        // The service is started before binding, so it keeps running on its own.
        startService(intent);
        // When not yet bound, the connection callback later calls updateSeekBar. When already
        // bound, it is refreshed right away.
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Moves the bar and label back to the start without touching the service or the cache.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Fills every episode view for the given index and syncs status, download progress, seek
     * position, menus and controls. An index that getItem does not resolve leaves everything,
     * including trackIndex, unchanged.
     */
    private void showEpisode(int trackIndex) {
        String title = "";
        String description = "";
        String date = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Store index of item being viewed
                this.trackIndex = trackIndex;

                // Get display
                title = item.title;
                description = item.description;
                if (item.date != null && item.date.length() > 0) {
                    Date conv = DateParser.parse(item.date);
                    Date now = new Date();
                    if (conv != null) {
                        // Parsed dates become a relative, abbreviated span measured against now.
                        // Unparseable dates are shown as stored.
                        date = DateUtils.getRelativeTimeSpanString(conv.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(title);

                tv = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The index is shown 1-based. For example, index 0 in a playlist of 12 reads
                    // as 1 of 12.
                    String track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(track);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                tv = (TextView) findViewById(R.id.description_text);
                // A null description shows the no_description string instead.
                if (tv != null)
                    tv.setText(description != null ? description : getString(R.string.no_description));

                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                tv = (TextView) findViewById(R.id.artist_text);
                String caption = "";
                boolean hasCaption = caption.length() > 0;
                if (hasCaption) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(caption);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                updateStatusFor(item.url);
                CacheItem.CacheStatus cacheStatus = getCacheStatus(item.url);
                // The progress bar stays only while this episode is downloading, so switching
                // episodes hides another episode's bar.
                if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                // Applies a saved position, which updateSeekBar or the service's position
                // broadcasts may later replace.
                updateSeekFromCache(item.url);

                // A duration of 0 or less leaves the total time and the bar's max as they were.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        // Item duration is in seconds and the seek bar works in milliseconds, so
                        // 95 seconds gives a max of 95000. Positions from the service and the
                        // cache positions use the same milliseconds scale.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem();

                // Update menu items
                updateMenuItems();

                // Buttons and status then reflect the service for the newly shown episode.
                updatePlaybackState();

                getActivityTitleForAnalytics();

                String activityName = "Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")";
            }
        }
    }

    private void updateStatusFor(String file) {
        // Does nothing until the cache service is connected. The connection callback calls this
        // again.
        if (audioCacheService != null)
            setStatusText(audioCacheService.getStatus(file));
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking() {
        // Forces the label visible so that stopping during an invisible phase does not leave it
        // hidden. Does nothing before the label has been looked up.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the bar only for a positive saved position, so a missing or zero entry does not
     * override what the bar shows.
     */
    private void updateSeekFromCache(String strFile) {
        if (audioCacheService != null) {
            // The cache holds the saved playback position in milliseconds. Zero or less
            // leaves the bar as it is.
            int seekPosition = audioCacheService.getPosition(strFile);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    private void pausePlayback() {
        // Applies the same check as isCurrentPlaying, so pausing never affects another episode or
        // playlist.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
            if (audioCacheService != null) {
                // The cache is marked PAUSED before the pause intent is sent.
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts playback of the shown episode. Local files and content URIs play directly. Cacheable,
     * unblocked episodes play from the downloaded file if there is one, stream in STREAM mode, or
     * are otherwise queued for download with autoplay. In every path the current seek position is
     * stored in the cache first, so playback resumes there. An invalid index or missing playlist
     * does nothing.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // The service is given this playlist first, so the TRACK_INDEX extra below refers
                // to it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Get current item
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isAsset()) {
                        // On-device episode
                        Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
                        // The bar's position in milliseconds becomes SEEK_TO and is also saved as
                        // the cache position.
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekTo);
                        if (audioCacheService != null)
                            audioCacheService.setPosition(item.url, seekTo);

                        // Update UI
                        setStatusText(CacheItem.CacheStatus.PLAYING);
                        startAudioService(intent);
                    } else if (!item.source.isLive() && item.isDownloadable()) {
                        // Check whether episode has been downloaded
                        if (audioCacheService != null) {
                            if (audioCacheService.isDownloaded(item.url)) {
                                // Already downloaded so play it from downloaded file
                                Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekTo);
                                audioCacheService.setPosition(item.url, seekTo);

                                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PLAYING;
                                // Shows STREAMING when the service is still streaming this same
                                // file, even though a downloaded copy now exists.
                                if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCurrentStreaming())
                                    cacheStatus = CacheItem.CacheStatus.STREAMING;

                                setStatusText(cacheStatus);
                                startAudioService(intent);
                            } else {
                                // Without a download, STREAM mode plays from the network. Any
                                // other mode queues a download with autoplay.
                                if (playMode == PlayMode.STREAM) {
                                    // Stream the episode
                                    Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekTo);
                                    audioCacheService.setPosition(item.url, seekTo);

                                    CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    // Shows PLAYING when the service already plays this file from
                                    // the cache.
                                    if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isFromCache())
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;

                                    setStatusText(cacheStatus);
                                    startAudioService(intent);
                                } else {
                                    // Download first
                                    if (canDownload(item.url)) {
                                        String fromUri = item.url;
                                        if (fromUri != null && fromUri.length() > 0) {
                                            // Requires external storage before a download is
                                            // requested. The cache starts playback through the
                                            // play PendingIntent once the download completes.
                                            if (CacheSettings.isCacheEnabled()) {
                                                audioCacheService.setPosition(item.url, getSeekPosition());

                                                // A false result from startDownload means the
                                                // download could not start, and the user sees a
                                                // toast.
                                                if (!audioCacheService.startDownload(fromUri, false, true,
                                                        Podcast27082.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without the cache service, downloadable episodes cannot play by any
                            // path here.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility, and invalidates the options menu only
     * when at least one of them actually changes.
     */
    private void updateMenuItems() {
        boolean invalidateOptions = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            boolean doDownload = false;
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to downloadable items not yet in the cache.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(file)) {
                doDownload = true;
            }
            if (downloadItem != null) {
                boolean showDownload = downloadItem.isVisible();
                boolean canDownloadLocal = doDownload && canDownload(file);
                if (showDownload != canDownloadLocal) {
                    downloadItem.setVisible(canDownloadLocal);
                    invalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean showCancelDownload = cancelDownloadItem.isVisible();
                // Cancel is visible only for an active download, not a queued one.
                boolean canCancelDownload = doDownload && isDownloading(file);
                if (showCancelDownload != canCancelDownload) {
                    cancelDownloadItem.setVisible(canCancelDownload);
                    invalidateOptions = true;
                }
            }
            if (deleteItem != null) {
                boolean showDelete = deleteItem.isVisible();
                boolean canDelete = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
                if (showDelete != canDelete) {
                    deleteItem.setVisible(canDelete);
                    invalidateOptions = true;
                }
            }
        } else {
            // Without the cache or a playlist, all three items are hidden, which invalidates the
            // menu only if one was visible.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptions = true;
            }
        }

        if (invalidateOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles the service's current state as the STATE_CHANGED handler does, but reads the state
     * from the service instead of a broadcast.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            // Buttons follow whether the service is playing at all, which the seek bar refresh
            // then narrows to the shown episode.
            updateControls(audioService.isPlaying());

            // Get current playback state
            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.url)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows goto when the service plays this playlist and the playlist's current index is not the
     * shown one. For example, service on 2 while 4 is shown makes it visible, and the menu is
     * invalidated only on a change.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean showNow = gotoTrackItem.isVisible();
            boolean updateShowNow = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (showNow != updateShowNow) {
                gotoTrackItem.setVisible(updateShowNow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks the bar up again, then takes duration and position from the service when it is
     * prepared on the shown episode, or the cache's saved position otherwise. Without a bar or a
     * service it returns with no change.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean onShownTrack = false;
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = audioService.currentIndex == trackIndex;
            if (samePlaylist && sameTrack) {
                onShownTrack = true;
            }
            // The service's duration and position are in milliseconds, matching the max from
            // showEpisode. For example, a 95 second item gives 95000.
            if (audioService.isPrepared() && onShownTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getCurrentPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Update total time
                int totalDuration = audioService.getDuration();
                if (totalDuration > 0)
                    setTotalTimeText(TimeFormatter.formatTime(totalDuration));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying()) {
                    // Only bother to start updating seekbar if playback is actually in progress
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (audioCacheService != null && item != null) {
                    // Get saved playback position
                    int savedPosition = audioCacheService.getPosition(item.url);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // With no cache entry available, the bar goes to 0 and the time label keeps
                    // its text.
                    seekBar.setProgress(0);
                }
            }

            // A new listener is installed on every call. A user drag seeks the service only when
            // it is on this episode, but the dragged position is always saved in the cache,
            // so an episode not yet playing starts from there later.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean samePlayList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameIndex = audioService.currentIndex == trackIndex;
                        if (samePlayList && sameIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                            audioCacheService.setPosition(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button is shown only while the service is playing and on the shown
            // episode.
            updateControls(audioService.isPlaying() && onShownTrack);
        }
    }

    /**
     * Swaps the play and pause buttons and points the container's click at the matching listener,
     * so a tap on it pauses while playing and plays otherwise.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the bar every 1000 ms from the service's position while the service is on the
     * shown episode. It reposts only while playing, so a pause updates once and ends the chain,
     * and a null seekBar after onStop ends it too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = audioService.currentIndex == trackIndex;
                // Ticks for another episode leave the bar alone but still keep the chain going.
                if (samePlaylist && sameTrack) {
                    // Update progress bar and time
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    // endregion
    // endregion
}
