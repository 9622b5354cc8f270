/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. Every stage is recorded as a PlaylistStatus,
 * both in a volatile field and in a private SharedPreferences file, so the static helpers can read
 * it without the service instance. A load runs a PlaylistLoader, checks the file's age and passes
 * the result to AudioService. An expand builds a new playlist from the shared current playlist
 * plus four string-array resources, and may then save it. Cancel requests arrive on the main
 * thread in onStartCommand and set flags that the worker checks between steps.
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

public class Podcast27083_PlaylistManager extends IntentService 
{
	/**
	 * The name given to super becomes the name of the IntentService worker thread.
	 */
	public Podcast27083_PlaylistManager() 
	{
		super("Podcast27083_PlaylistManager");
	}
	
	public final static String ACTION_LOAD   = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE   = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.action.CANCEL";

	/**
	 * The extra keys use a different prefix from the actions, without the Podcast27083 segment.
	 */
	public final static String EXTRA_FILENAME           = "com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME";		
	public final static String EXTRA_MAX_AGE_MILLISECS  = "com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public final static String EXTRA_PLAYLIST_ID        = "com.mivorio.dev626263.app689520.PlaylistManager.extra.PLAYLIST_ID";		
	/**
	 * Holds PlaylistStatus.name(), sent with error and not-loaded broadcasts.
	 */
	public final static String EXTRA_STATUS             = "com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS";	
	/**
	 * These four extras are string-array resource ids that expandPlaylist reads; a missing extra
	 * reads as 0.
	 */
	public final static String EXTRA_FILES_RES_ID       = "com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID";	
	public final static String EXTRA_TITLES_RES_ID      = "com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID";		
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; see onHandleIntent.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	

	/**
	 * Begins every ACTION_ constant. Differs from PREFERENCES_FILE by the trailing dot; status is
	 * read and written only under PREFERENCES_FILE.
	 */
	public final static String ACTION_PREFIX	=  "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.";	
	// Name of the shared preferences file the status is stored in
	private final static String PREFERENCES_FILE = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager";
	/**
	 * The key inside PREFERENCES_FILE; its value is an enum constant name.
	 */
	public final static String PREFERENCES_STATUS = "STATUS";

	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them,
	 * and each one carries CATEGORY_DEFAULT.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_LOADED";		
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_EXPANDED";		
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_SAVED";		
	public final static String BROADCAST_ERROR = "com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.ERROR";	

	// Set to true to cancel loading playlist or expanding playlist
	private volatile boolean cancelled;
	
	/**
	 * Written by the worker thread in setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reassigned by every load and every save, so a cancel only reaches the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static and shared across the process: set by the setter and by the loaded and expanded
	 * broadcasts, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted value, so a stored EXPANDING stays until the next setStatus call, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStoredStatus(context);
		if(playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/** 
	 * Returns true if playlist is being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		// EXPANDING also counts as loading.
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		// EXPANDING counts as saving too, because an expand can be followed by a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {	
		// An explicit intent that targets this service class.
		Intent intent = new Intent(Podcast27083_PlaylistManager.ACTION_LOAD, null, context, Podcast27083_PlaylistManager.class);
		
		// The full path and filename of file where playlist will be loaded from
		intent.putExtra(Podcast27083_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		
		// Maximum age of file in milliseconds; 0 accepts a file of any age.
		intent.putExtra(Podcast27083_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, ContextWrapper.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFERENCES_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any onHandleIntent runs, because every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override 
	/*
	 * Cancels playlist loading or expanding
	 */
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be inside a load or expand. It sets the
		// flag, marks the loader CANCELLED and calls the expander's cancel(). onHandleIntent
		// checks these only after the running step returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		        if(playlistIo != null) {
		        	playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf() ends the service, which leads to onDestroy.
				stopSelf();
			}				
		}
		// super also queues the intent, so ACTION_CANCEL reaches onHandleIntent as well, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress.
		if(status != PlaylistStatus.SAVING) {
	        if(playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
	       		playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if(expander != null && (expander.isPending() || expander.isRunning())) {	
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to 24*60*60*1000 = 86,400,000 ms only when the extra is absent.
			// createLoadIntent always puts 0L, so its intents accept a file of any age.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);		
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				// For a null filename the error broadcast carries no EXTRA_FILENAME.
				broadcastError(filename, null);
				return;
			}
			// Set to null on failure
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Any of three signs of cancellation leads to CANCELLED_LOADING. These are the service
			// flag, the loader's state, or an expander left from an earlier expand in this
			// instance.
			if(!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && 
					(expander == null || !expander.isCancelled())) {
				if(playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);	
				}
				else {
					// The broadcast status tells why: NOT_FOUND, STALE or ERROR_LOADING. It stays
					// LOADING if the loader failed.
					broadcastPlaylistNotLoaded(filename);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			String playlistId = null;
			if(playlist != null) {
				// The id is kept apart because playlist is replaced by the expansion result, which
				// may be null.
				playlistId = playlist.id;
				
				final int filesResId 		 = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);			
				final int titlesResId 		 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	
				final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);	
				final int typesResId	     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
				final String filename        = intent.getStringExtra(EXTRA_FILENAME);			
				// A null filename passes the empty-string test. With EXTRA_SAVE_AFTER_EXPANDING
				// true, saveAfterExpanding becomes true, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Set to null on failure
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else {
					playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, typesResId);
				}
				// A cancel during expansion wins even when a playlist came back.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
					broadcastError(null, playlistId);
					// Do nothing other than cancel
				} else {
					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first. broadcastPlaylistExpanded then makes the
						// result the current playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);	
						if(saveAfterExpanding) {
							// Runs on the same worker thread, so the status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, playlistId);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the shared current playlist is; a null one ends in ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, filename);			
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Loads playlist file specified by given filename. Returns playlist if load was successful and null otherwise.
 	 * @param playlistFilename the full path and filename of file where playlist will be loaded from
	 * @param maxAgeMilliseconds maximum age of file in milliseconds, or 0 to accept a file of any age
	 * @return playlist if playlist is loaded successfully, null otherwise
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// A fresh loader per load replaces the previous one, so onStartCommand and onDestroy act
		// on this one.
		playlistIo = new Playlist.PlaylistLoader();	  
		if(playlistIo != null) {
			try {	     		
				// The time is taken before loading, so age is measured from the start of the load.
				// With maxAge 86,400,000 and a timestamp 90,000,000 ms before the start, the file
				// is STALE.
				long currentTime = System.currentTimeMillis();	
				playlistIo.load(this, playlistFilename);
				// Here playlist stays null and the status stays LOADING.
				if(playlistIo.isCancelled() || playlistIo.hasFailed()) {
					// do nothing other than cancel
				} else {
					long ageMilliseconds = currentTime - playlistIo.timestamp;
					// A timestamp after the start time gives a negative age, which is STALE unless
					// maxAge is 0 or less.
					if(maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						playlist = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						// currentPlaylist is not set here; that happens in
						// broadcastPlaylistLoaded, only when the load was not cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);		
					}
				}
			}
			catch (FileNotFoundException e) {				
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);		
			}
		}

		return playlist;
	}

	/**
	 * Expands playlist. Returns new playlist if expansion was successful and null otherwise.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		if(playlist != null) {		
			Playlist expandedPlaylist = null;
			Resources resources = getResources();
			if(resources != null) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if(expander != null) {
					// A resource id of 0, the value read when an extra is missing, is not a valid
					// resource, so getStringArray throws Resources.NotFoundException.
					String[] filenames = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);				
					String[] types = resources.getStringArray(typesResId);					

					// Metadata the expander constructor does not take is copied across before the
					// tracks are added.
					expander.author = playlist.author;
					expander.imageUrl = playlist.imageUrl;
					expander.category = playlist.category;
					expander.link = playlist.link;
					expandedPlaylist = expander.addTracks(filenames, titles, descriptions, types).build();
				}
			}
		
			return expandedPlaylist;
		}
		return null;
	}

	/**
	 * Saves playlist with the given filename. Overwrites file if it exists.
	 * @param playlist the playlist to save
	 * @param filename the filename and path of file to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// For a null playlist, or a null or empty filename, nothing is written and only an error
		// is broadcast.
		if(playlist == null || filename == null || "".equals(filename)) {	
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);		
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistIo. onDestroy leaves it running because the status is SAVING.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if(playlistIo != null) {   	      	
				try {	     		
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);	
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);		
					broadcastError(filename, null);		
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is updated before the write, and each broadcast reads the field, so callers
		// set the status before broadcasting.
		status = playlistStatus;
		saveStatus(PREFERENCES_STATUS, playlistStatus);
	}

	private void saveStatus(String statusName, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(preferences != null) {	
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
		    	editor.putString(statusName, status.name());
		    	// commit() writes synchronously, so the stored status is in place before the next
		    	// broadcast is sent.
		    	editor.commit();
		    } 
		}	  
	}
	

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	 }
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before sending, so receivers that call getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set by loadPlaylist tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
		// LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the shared playlist with the expanded one before receivers are told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
}
