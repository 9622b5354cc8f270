/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Each request first writes a status to
 * a private shared-preferences file, so the static query methods can report progress to any
 * component without holding the service. Loaded or expanded playlists go into a static field
 * shared by all instances, and the save action reads that field. A save therefore needs a prior
 * load, expand or setCurrentPlaylist call. Cancel requests are handled in onStartCommand, ahead of
 * the queue, by setting volatile flags that the worker checks after its steps.
 */
package com.mivorio.dev626263.app689520;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each status change is kept in the volatile status field, which broadcastError reads, and is also
 * persisted, which the static queries read.
 */
public class Audio212906_PlaylistManager extends IntentService {
    /** Playlist currently being expanded or loaded. */
    private static Playlist currentPlaylist;
    /** Status variable when loading, expanding or saving playlist. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Broadcast manager used to send playlist status changes. */
    private LocalBroadcastManager broadcastManager;
    /** Variable for loading and saving playlist. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /** Variable for Expanding playlist. */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Flag to indicate current load/expand operation has been cancelled. */
    private volatile boolean cancelled;
    /** Name of the shared preferences holding the status. */
    private static final String PREFS_NAME = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager";
    /** Internal actions. */
    private static final String ACTION_LOAD = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.action.CANCEL";
    /** External broadcast actions. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.broadcast.ERROR";
    /** Extra data associated with internal actions. */
    private static final String EXTRA_FILENAME = "com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME";
    /**
     * These extra keys lack the Audio212906 segment, so unlike the ACTION_ and BROADCAST_
     * constants they do not start with getActionPrefix().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Extra data associated with external broadcast actions. */
    private static final String EXTRA_STATUS = "com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev626263.app689520.PlaylistManager.extra.PLAYLIST_ID";

    /** Constructor */
    public Audio212906_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio212906_PlaylistManager");
    }

    /** Create Load intent. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio212906_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp; the one-day
        // default in onHandleIntent applies only when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Load playlist from internal file if it is not older than the given maximum age. */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // Taken before loading, so the file's age is measured from the start of the
                // request rather than after the read.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                // A cancelled or failed load changes no status here; it leaves the caller's
                // LOADING in place and returns null.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Loading cancelled.
                } else {
                    long fileAgeMillis = now - playlistLoader.timestamp;
                    // With maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before now, the
                    // age is in range and the file is FRESH. A timestamp after now gives a
                    // negative age and STALE, unless the check is off because maxAgeMillis <= 0.
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        // File is new enough.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller makes the playlist current and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reading the persisted value, not an instance field, lets callers without a service
        // instance see the status the worker thread wrote.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /** Get prefix used to identify actions. */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ constant, so receivers can filter on
        // it.
        return "com.mivorio.dev626263.app689520.Audio212906.PlaylistManager.";
    }

    /** Set references to current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        // Shared static state: the next save action writes whatever playlist is set here.
        currentPlaylist = playlist;
    }

    /** Save current playlist. */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;

        // A null playlist or a null or empty name skips saving and ends in ERROR_SAVING with an
        // error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    // SAVED is set only after save returns without an IOException, and the saved
                    // broadcast follows it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            // Broadcast error message.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set first because broadcastError copies the current status into its
            // extra.
            broadcastError(fileName, null);
        }
    }

    /**
     * Set status in shared prefs and as instance variable.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    /** Broadcast notification when a playlist is saved to internal storage. */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Put status SharedPref.
     */
    private void putStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the calling worker thread, so static readers see
                // the value once setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /** Broadcast error. */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // The file name and playlist id are added only when non-null, so receivers must allow for
        // either extra being absent.
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Get variable referencing current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true when Playlist Expanding operation is in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Like the other status queries, this reflects the last persisted status, not whether a
        // worker is actually running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true when Playlist Loading or Expanding operation is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true when Playlist Saving or Expanding operation is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Override the superclass methods.

    /**
     * Set up broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader's state is left alone, so only a pending or running
        // load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Cancel playlist loading if running.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is still pending or running is told to cancel.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancel playlist expanding if running.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * In response to load, expand or save intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before the file name is checked, so every load request changes
            // the status even when it fails at once.
            if (ACTION_LOAD.equals(action)) {
                // Load playlist from internal storage.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 * 3600 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the playlist from the specified file.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Check if load operation has been cancelled.
                    boolean loadCancelled = cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled());

                    // Cancellation counts if any of the three is set: the service flag, the
                    // loader's state, or an expander still referenced from an earlier request.
                    // This holds even when a playlist was returned.
                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast notification when playlist load is complete.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast, so receivers that call getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Notify that no playlist has been read.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the rest of the expansion works from one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    // Captured up front so the error broadcasts name the original playlist.
                    final String playlistId = originalPlaylist.id;

                    // Get resource IDs for feeding playlist with file/title/description data.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing resource-id extra yields 0, which is passed straight to
                    // getStringArray.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get name of file for saving expanded playlist.
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Get flag indicating whether to save playlist after expanding or not.
                    boolean doSave = false;
                    // Only an empty string turns saving off. A null name still follows the extra,
                    // and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Expand the current playlist.
                    if (cancelled) {
                        // A cancel that arrived before expansion began stops the request here,
                        // before anything is built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Each request gets a new expander that keeps the original id and
                            // title, and the four resource arrays supply the tracks.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Set common values.
                                playlistExpander.author = originalPlaylist.author;
                                // These playlist-level fields are copied so the expanded playlist
                                // keeps the original metadata.
                                playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.link = originalPlaylist.link;

                                expandedPlaylist = playlistExpander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if expand operation has been cancelled.
                    boolean expandCancelled = (playlistExpander != null && playlistExpander.isCancelled());

                    // Cancellation takes precedence over a built playlist, so a result that
                    // finished after a cancel is discarded.
                    if (expandCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the expanded playlist replaces the
                        // current one and is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast notification when playlist expand is complete.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the expanded broadcast, on the same worker thread, and
                        // moves the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Notify that no playlist has been expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist checks its inputs; on the valid path
                // savePlaylist sets it again.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared current playlist is at this moment; null leads to
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Request to cancel current operation is handled directly in onStartCommand.
            }
        }
    }

    /**
     * Handle Cancel action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this can
                // reach work already running on the worker thread. The volatile fields make the
                // change visible there.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its cancel checks.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
