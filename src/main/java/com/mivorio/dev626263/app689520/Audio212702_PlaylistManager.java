/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. The status of each step is written to
 * SharedPreferences so that the static query methods can read it from other components. A load or
 * expand that succeeds stores its result in the static currentPlaylist, and expand and save then
 * act on that playlist. So a load, or a call to setPlaylist, must come before expand or save.
 * Cancel requests are caught in onStartCommand on the calling thread, which marks the active
 * loader or expander as cancelled while the worker checks those flags.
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
 * Because this is an IntentService, queued actions run one after another in onHandleIntent, so an
 * expand sent right after a load sees the playlist that load produced.
 */
public class Audio212702_PlaylistManager extends IntentService {
   // ACTION constants
   private static final String ACTION_LOAD             = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND           = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.action.EXPAND";
   private static final String ACTION_SAVE             = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.action.SAVE";
   private static final String ACTION_CANCEL           = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.action.CANCEL";

   // BROADCAST constants
   private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR               = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.broadcast.ERROR";

   // EXTRA constants
   private static final String EXTRA_FILENAME               = "com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS                 = "com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev626263.app689520.PlaylistManager.extra.PLAYLIST_ID";

   // Preferences
   private static final String PREFS_NAME                   = "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager";
   private static final String VALUE_STATUS                 = "STATUS";

   /**
    * Static, so it outlives each service instance for as long as the process lives. It is replaced
    * by a successful load, a successful expand or setPlaylist.
    */
   private static Playlist currentPlaylist = null;

   /**
    * These fields are volatile because onStartCommand and onDestroy change them on the main thread
    * while onHandleIntent reads them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   private volatile boolean cancelled = false;
   private LocalBroadcastManager broadcastManager;
   /**
    * An in-memory copy of the persisted status. broadcastError and the not-loaded broadcast read
    * it for EXTRA_STATUS, so setStatus must run before those broadcasts are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio212702_PlaylistManager() {
      super("Audio212702_PlaylistManager");
   }

   // Create an Intent to load the named playlist without any age limit
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio212702_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Returns null when the file is stale, missing, unreadable, failed or cancelled. When the
    * loader fails or is cancelled without throwing, the status stays at the LOADING value the
    * caller set.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
   {
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (loader != null) {
         try {
            // The time is taken before opening, so time spent in load() does not count toward the
            // file's age.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               long fileAge = currentTime - loader.timestamp;
               // A file older than maxAgeMilliSecs is treated as stale and not loaded
               if ((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears about the playlist here, before onHandleIntent checks for
                  // cancellation and sends the loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException ignored) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reads the persisted value, so it works from any component even when the service is not
    * running, and it reports the last status written. valueOf throws IllegalArgumentException if
    * the stored string is not a PlaylistStatus name.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if ((prefs != null) && (prefs.contains(VALUE_STATUS))) {
         retStatus = PlaylistStatus.valueOf(prefs.getString(VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
       }
       return retStatus;
   }
   
   /**
    * This prefix matches the action, broadcast and preferences names, but not the EXTRA keys,
    * which lack the Audio212702 segment.
    */
   public static String getPrefix() {
	   return "com.mivorio.dev626263.app689520.Audio212702.PlaylistManager.";
   }

   /**
    * Lets other code supply the playlist that later expand and save actions work on, without
    * loading a file.
    */
   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
   
   /**
    * A null or empty filename, or a null playlist, yields ERROR_SAVING and an error broadcast,
    * where the filename extra is left out if it is null. Otherwise the playlist is wrapped in a
    * new loader that replaces the field, so onDestroy sees the SAVING status and leaves that
    * loader alone.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist == null) || (filename == null) || ("".equals(filename))) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast that the playlist has been saved
            broadcastSaved(filename);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
      
   }

   /**
    * The field is updated first, then the value is committed synchronously, so getStatus in
    * another component sees the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      writeStatus(VALUE_STATUS, newStatus);
   }
   
   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Stores the enum name so that getStatus can rebuild it with valueOf. commit blocks, which is
    * acceptable because callers run on the worker thread.
    */
   private void writeStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            editor.commit();
         }
      }
      
   }

   /**
    * EXTRA_STATUS tells receivers which error occurred, for example ERROR_LOADING or
    * CANCELLED_EXPANDING. The filename and id extras are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * Like the two helpers below, this uses the persisted status, so it reflects the last step any
    * instance recorded.
    */
   static boolean isExpanding(ContextWrapper context) {
      boolean expanding = false;
      PlaylistStatus status = getStatus(context);
      if (status == PlaylistStatus.EXPANDING)
         expanding = true;
      return expanding;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      boolean inProcess = false;
      PlaylistStatus status = getStatus(context);
      if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
         inProcess = true;
      return inProcess;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context) {
      boolean inProcess = false;
      PlaylistStatus status = getStatus(context);
      if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
         inProcess = true;
      return inProcess;
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      // Set up before any onHandleIntent call. Every broadcast method depends on it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The loader is marked cancelled only when no save is in progress. Any pending or running
      // expander is cancelled regardless.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
         expander.cancel();
      }
      super.onDestroy();
   }

   /* (non-Javadoc)
    * @see android.app.IntentService#onHandleIntent(android.content.Intent)
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the default is 24 hours, or 86,400,000 ms. createLoadIntent
            // always supplies 0.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            if ((filename == null) || ("".equals(filename))) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
               // Cancellation wins over the result. Even a loaded playlist is dropped and
               // currentPlaylist stays unchanged, although loadPlaylist has already notified
               // AudioService.
               if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               }
               if (playlist != null) {
                  if (playlist != null) {
                     // Broadcast that the playlist has been loaded
                     Intent bcInt = new Intent();
                     bcInt.setAction(BROADCAST_PLAYLIST_LOADED);
                     bcInt.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist changes only after the cancellation check has passed.
                     currentPlaylist = playlist;
                     bcInt.putExtra(EXTRA_FILENAME, filename);
                     bcInt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(bcInt);
                  }
               }
               else {
                  // EXTRA_STATUS here holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                  // loader reported failure without throwing.
                  Intent bcInt = new Intent();
                  bcInt.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  bcInt.addCategory(Intent.CATEGORY_DEFAULT);
                  bcInt.putExtra(EXTRA_STATUS, status.name());
                  bcInt.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(bcInt);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandingPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            Resources resources = null;

            if (expandingPlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else {
               String playlistId = expandingPlaylist.id;
               // Each resource id defaults to 0, so the caller must supply all four for
               // getStringArray to find the arrays. The arrays are read in parallel by index in
               // addTracks.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // "".equals(null) is false, so a null filename with the flag set still requests a
               // save. savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && 
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                  
               // A cancel that arrived before this point stops the expand before any resources are
               // read.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, expandingPlaylist.id);
                  return;
               }
               else if (expandingPlaylist != null) {
                  resources = getResources();
                  if (resources != null) {
                     // The expander takes the id, title and metadata of the current playlist, and
                     // build() produces a new playlist with the tracks from the four arrays added.
                     expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = expandingPlaylist.author;
                        expander.imageUrl = expandingPlaylist.imageUrl;
                        expander.album = expandingPlaylist.album;
                        expander.category = expandingPlaylist.category;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Catches a cancel made through onStartCommand or onDestroy while the tracks were
               // being built.
               if ((expander != null) && (expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  // Broadcast that the playlist has been expanded
                  if (expandedPlaylist != null) {
                     Intent bcInt = new Intent();
                     bcInt.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     bcInt.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replacing currentPlaylist means a later SAVE action writes the expanded
                     // version.
                     currentPlaylist = expandedPlaylist;
                     bcInt.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(bcInt);
                  }
                  // Saving runs in the same worker call, so the status moves from EXPANDED to
                  // SAVING, then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                     savePlaylist(expandedPlaylist, filename);
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            // If no playlist is current, savePlaylist turns this into ERROR_SAVING and sends an
            // error broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /* (non-Javadoc)
    * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {

         final String action = intent.getAction();
         // This runs on the main thread before the intent is queued, so it can flag the work the
         // worker is doing right now. The cancel intent is still passed to super, and
         // onHandleIntent then ignores it.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            // Stops the service, which leads to onDestroy and its own cancellation checks.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

}
