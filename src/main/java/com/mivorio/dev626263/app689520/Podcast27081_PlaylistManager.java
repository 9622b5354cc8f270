/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader, checks its
 * age and puts the result in the static currentPlaylist. An expand builds a full playlist from
 * currentPlaylist plus four string-array resources through Playlist.PlaylistExpander, and can then
 * save it. A save writes currentPlaylist to a file. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so static queries can read it without a service instance. A
 * cancel intent is caught in onStartCommand on the main thread and sets flags that the worker
 * checks after each step.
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

public class Podcast27081_PlaylistManager
    extends IntentService
{
    private static final String ACTION_LOAD =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.action.LOAD";

    private static final String ACTION_CANCEL =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.action.SAVE";

    public static final String EXTRA_FILENAME =
        "com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev626263.app689520.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
        "com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_ERROR =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.ERROR";

    // Name of the shared preferences file holding the last status
    private static final String PREFS_NAME =
        "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager";

    /**
     * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent lacks the max-age
     * extra; createLoadIntent always sets 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Volatile because it is written on the worker thread in onHandleIntent but read and cancelled
     * on the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the loader of the latest load or save so that a cancel or onDestroy can mark it
     * cancelled; volatile for the same cross-thread reason as expander.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and stays readable
     * through getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status last passed to setStatus; the broadcasts read this field, not
     * the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read by the worker before and after loading
     * and expanding.
     */
    private volatile boolean cancelled;

    public Podcast27081_PlaylistManager()
    {
        super("Podcast27081_PlaylistManager");
    }

    /**
     * Builds an intent for startService; the max age of 0 makes loadPlaylist accept a stored
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast27081_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The status queries read the preference rather than the field, so any component holding a
     * context can check what the service is doing.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file too old, finds no file or
     * hits an IOException; the status records which of these happened, except for a cancel or
     * failure without an exception, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving mid-load can reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before the load, so the time spent reading is not counted in
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {                      
                    long ageMs = now - playlistStore.timestamp;
                    
                    // Example with the default max age: a timestamp 10 hours old gives ageMs =
                    // 36,000,000, which is at most 86,400,000, so the playlist is FRESH. A
                    // timestamp in the future makes ageMs negative and the playlist STALE, unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (ageMs >= 0 && ageMs <= maxAgeMillis)) 
                    {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return (playlist != null) ? playlist : null;
    }
    
    /**
     * Returns the same prefix that the ACTION constants and PREFS_NAME start with.
     */
    public static String getKeyPrefix()
    {
        return "com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.";
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. Otherwise the status moves to SAVING, then to SAVED
     * or, on IOException, to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean ok = true;
        
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    ok = false;
                }
            }
            else
               return;
        }
        else
           ok = false;
 
        if (ok)
        {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }                   
    }

    /**
     * Puts the current status field into the broadcast, so every caller sets the error status
     * first; sending before setStatus would report the previous state.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
           intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
           intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so by the time a following broadcast arrives, a receiver
     * calling getStatus already sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * With no stored value the result is UNKNOWN. valueOf throws IllegalArgumentException for a
     * name that is not a constant; stored values come from name(), so they match while the enum
     * constants keep their names.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = context.getSharedPreferences(
                           PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
           String key = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
           status = PlaylistStatus.valueOf(key);
        }
        
        return status;
    }
    
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(
                                    PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        { 
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) 
            {
                ed.putString(key, status.name());
                ed.commit();
            }
        } 
    }

    /**
     * IntentService calls onCreate before delivering any intent, so broadcastManager is ready
     * before onHandleIntent uses it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone so that the write is not interrupted; only a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null)
            {
                if (playlistStore.isPending() || playlistStore.isRunning()) 
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in order of arrival, so a
     * load, an expand and a save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename check, so isLoadingOrExpanding reports true
                // for the whole attempt.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                     intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          DEFAULT_MAX_AGE_MILLISECS);

                // Crude error handling
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns. Because the expander field is checked too, a
                // cancelled expander left over from an earlier expand also marks this load as
                // cancelled.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist != null)
                {
                    Intent i = new Intent();
                    i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a fresh, successful load; a stale or missing
                    // file keeps the previous playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                else   
                {
                    Intent i = new Intent();
                    i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The skeleton must come from an earlier load or from setCurrentPlaylist; with
                // none, the expand ends in ERROR_EXPANDING with no playlist id.
                Playlist skeleton = currentPlaylist;
                if (skeleton != null)
                {
                    Playlist playlist = null;
                    Resources res;
                    String playlistId = skeleton.id;                    

                    // A missing resource-id extra defaults to 0, and Resources.getStringArray(0)
                    // throws Resources.NotFoundException, so all four ids are needed.
                    int filesResId =
                          intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId =
                          intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId =
                          intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId =
                          intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename =
                           intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty filename disables the save here. With a null filename and the
                    // flag set, the save still runs and savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before expanding starts ends the expand before the
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        return;
                    }
                    else if ((skeleton != null) &&
                             (res = getResources()) != null)
                    {
                        // Stored in the field before building so that onStartCommand or onDestroy
                        // can cancel it while tracks are added.
                        expander = new Playlist.PlaylistExpander(skeleton.id, skeleton.title);
                        if (expander != null)
                        {
                            // The four arrays come from the ids passed in the intent and are given
                            // to addTracks together; build() yields the expanded playlist.
                            String[] pathnames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = skeleton.author;
                            expander.imageUrl = skeleton.imageUrl;
                            expander.description = skeleton.description;
                            expander.link = skeleton.link;

                            playlist = expander.addTracks(pathnames, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Cancellation takes priority: a playlist that was built but whose expander
                    // was cancelled is dropped and reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // The order is EXPANDED, AudioService notified, currentPlaylist replaced
                        // and broadcast, then the optional save, which moves the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding)
                           savePlaylist(playlist, filename);
                    }
                    else   
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } 
                else
                {   
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }     
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again before writing, or switches to ERROR_SAVING when
                // the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
     * instead of waiting behind the queued work. stopSelf then ends the service, and onDestroy
     * cancels whatever is still pending or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
               cancelled = true;
               if (playlistStore != null)
                  playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               if (expander != null)
                  expander.cancel();
               stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
