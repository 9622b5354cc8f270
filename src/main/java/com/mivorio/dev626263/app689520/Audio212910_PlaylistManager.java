/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intents built with the action constants. Each request first records a status through
 * updateStatus, which sets the volatile field and commits it to shared preferences, so the static
 * readStatus helpers can report progress to other components. A successful load or expansion puts
 * its result in the static loadedPlaylist, which later EXPAND and SAVE requests read, so those
 * need a prior load or a setLoadedPlaylist call. Outcomes go out as local broadcasts whose extras
 * carry the filename, playlist id or status name. A CANCEL intent is acted on in onStartCommand on
 * the main thread, where it flags the loader and expander the worker is using.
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
 * Loads, expands and saves playlists in the background.
 * The current status is persisted in the shared preferences and the results are reported
 * through local broadcasts.
 */
public class Audio212910_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to updateStatus. broadcastError and the not-loaded broadcast
     * copy its name into their extras, so the status must be updated before those broadcasts are
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader used for the current load or save operation.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Builds the expanded playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate and used by every broadcast helper, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. It is set by broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist, and read by EXPAND and SAVE handling and by
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Default maximum age of a loaded playlist (in milliseconds)
     */
    private static final long DEFAULT_MAX_AGE = (1000 * 60 * 60 * 24);  // 1 day

    public Audio212910_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio212910_PlaylistManager");
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and its timestamp
     * is within maxAge. Otherwise it returns null, with the status left at LOADING or set to
     * STALE, NOT_FOUND or ERROR_LOADING. A fresh playlist is pushed to AudioService here but is
     * not yet stored in loadedPlaylist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store == null) return playlist;
        try {
            // Captured before the load, so the age is measured from the start of this call.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            if (store.isCancelled() || store.hasFailed()) {
                // failed to load the store for some reason.
            } else {
                long age = now - store.timestamp;
                // A maxAge of zero or less skips the check. With the default of 86,400,000 ms, a
                // timestamp 25 hours old gives an age of 90,000,000, which exceeds it and marks
                // the playlist STALE. A timestamp in the future gives a negative age and is also
                // treated as stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    // convert the Playlist store to a Playlist object
                    playlist = store.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // update the audio service with the new playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Action names start with this prefix, and extras use EXTRA_PREFIX. Dropping the trailing dot
     * gives the shared preferences file name used by readStatus and writeStatus.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev626263.app689520.Audio212910.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev626263.app689520.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Gets the current status from the persisted app data store.
     * @return  the current status from the persisted app data store.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must open the same file as writeStatus, so both derive the name from ACTION_PREFIX in
        // the same way.
        SharedPreferences sharedPref = wrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1),
                Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
             String statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a constant name.
            // writeStatus only ever stores name() values.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without running a LOAD
     * first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio212910_PlaylistManager.loadedPlaylist = playlist;
    }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Create an Intent to load a playlist from the local filestore.
     *
     * @param filename The name of the Loader store file to read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Naming the component class makes the intent explicit, so it is delivered to this
        // service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio212910_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a load started here returns the stored
        // playlist however old it is. An intent without this extra gets DEFAULT_MAX_AGE instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the store is not flagged, so a save in progress is left to
        // run. Otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && store!=null) {
            // If the store is loading or saving, cancel it
            if (store.isPending() || store.isRunning()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!=null) {
            // If the expander is pending or running, cancel it
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        String filename;
        // Load the playlist from the store.
        if (ACTION_LOAD.equals(action)) {
            // Persisted first, so isLoadingOrExpanding reports true while the load runs.
            updateStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            Playlist playlist;
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the null result because a cancelled load also
                // returns null from loadPlaylist.
                if (cancelled || (store != null && store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // failed to load the store for some reason.
                    // Broadcast some error information
                    Intent broadcastIntent = new Intent();
                    // Sent when a load ends without a playlist and without a cancel. EXTRA_STATUS
                    // tells STALE, NOT_FOUND and ERROR_LOADING apart, and it reads LOADING when
                    // the loader reported a failure without throwing.
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // make sure any extra data is set with 'put'
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Also stores the playlist as loadedPlaylist, which later EXPAND and SAVE
                    // requests use.
                    broadcastPlaylistLoaded(filename, playlist);
                }
            }
        }

        // Expand the loaded playlist with the arrays from the resources.
        else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // If no load or setLoadedPlaylist has happened this is null, and the request ends with
            // ERROR_EXPANDING and an error broadcast carrying neither a filename nor an id.
            Playlist playlist = loadedPlaylist;
            if (playlist != null) {
                // Each resource ID defaults to 0 when its extra is absent.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                boolean saveAfterExtending = false;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so the flag is read, and savePlaylist
                // then reports ERROR_SAVING for the missing name.
                if (!"".equals(filename)) {
                    // If we have a filename, we will persist the extended playlist
                    saveAfterExtending = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist extendedPlaylist = null;
                // A CANCEL received before this point ends the request before any resource arrays
                // are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null){
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so that onStartCommand and onDestroy, on the main
                        // thread, can cancel it while it builds.
                        expander = new Playlist.PlaylistExpander( playlist.id,  playlist.title);
                        if (expander != null) {
                            String[] files, titles, descriptions, trackTypes;
                            files = resources.getStringArray(filesResID);
                            titles = resources.getStringArray(titlesResID);
                            descriptions = resources.getStringArray(descriptionsResID);
                            trackTypes = resources.getStringArray(trackTypesResID);
                            // The builder starts from the loaded playlist's own arrays before
                            // addTracks receives the resource arrays.
                            expander.files = playlist.files;
                            expander.descriptions = playlist.descriptions;
                            expander.titles = playlist.titles;
                            expander.trackTypes = playlist.trackTypes;
                            extendedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that arrives during the build takes precedence over any result. The
                // expander is null only when resources was null, and that case reaches
                // ERROR_EXPANDING because nothing was built.
                if ( expander == null || !expander.isCancelled()) {
                    if (extendedPlaylist != null) {
                        // update status and broadcast success
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist. broadcastPlaylistExpanded then
                        // makes extendedPlaylist the loaded one.
                        AudioService.onPlaylistExpanded(extendedPlaylist);
                        broadcastPlaylistExpanded(extendedPlaylist);
                        // The save runs on this same worker thread after the expanded broadcast,
                        // so receivers hear of the expansion before the save completes.
                        if (saveAfterExtending) {
                            savePlaylist(extendedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlist.id);
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlist.id);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            }

        }


        // Save the in-memory playlist to the store.
        else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds, which is the result of the last load, expansion
            // or setLoadedPlaylist call.
            Playlist playlist = loadedPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }

        // Cancelling is handled in onStartCommand.
        else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once even while the worker is busy. The CANCEL intent is still
            // queued and does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store !=null) {
                    // if we are waiting for IO, this will cancel the current load
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // Service is deliberately cancelled so we can stop it now.
                stopSelf();
            }
        }
        // Passing the intent to IntentService queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader, which also becomes the store that onStartCommand and onDestroy
     * see.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) return;
        try {
            store.save(this, filename);
            // Reached only when save returns without throwing an IOException.
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }   catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted value in step, so in-process broadcasts and the static
     * readers see the same status.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // make sure any extra data is set with 'put'
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores persistent Preferences
     *
     * @param key   The key for the item to store
     * @param value The value to store
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(
                ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1),
                Context.MODE_PRIVATE);


        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after updateStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }




    /**
     * The filename and playlist id are added only when they are not null, while the status extra
     * is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // make sure any extra data is set with 'put'
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!= null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the playlist in loadedPlaylist before broadcasting, so a receiver that calls
     * getLoadedPlaylist gets it. Does nothing for null.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // make sure any extra data is set with 'put'
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Replaces loadedPlaylist with the expanded playlist before broadcasting, so a later SAVE
     * writes the expanded tracks.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // make sure any extra data is set with 'put'
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id );
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }


    /**
     * Returns null until a load, an expansion or setLoadedPlaylist has supplied a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expansion is recorded as in progress, including the save that
     * follows an expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {

        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
