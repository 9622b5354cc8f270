/*
 * Runs playlist work on the worker thread of an IntentService: LOAD reads a playlist file and
 * checks its age, EXPAND adds tracks taken from string-array resources to the current playlist,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in a private SharedPreferences file, so the static helpers can report progress to
 * other components through readStatus. Results go out as local broadcasts. A successful load or
 * expand replaces the static currentPlaylist, which later EXPAND and SAVE requests read. CANCEL is
 * caught in onStartCommand on the main thread, so it can reach work that is already running.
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

public class Podcast27084_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is the only input for EXPAND and SAVE, and
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread,
	 * while onHandleIntent creates and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Starts as UNKNOWN; setStatus keeps this field and the stored copy in step, and the error and
	 * not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Nothing in this class resets this after a CANCEL, so any later LOAD or EXPAND that this
	 * instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast27084_PlaylistManager() {
		super("Podcast27084_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so nothing can be broadcast before onCreate;
		// it delivers only to receivers inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist also stores its loader in playlistLoader, which is why the SAVING status
		// guards this branch; a load is stopped by setting its state directly, an expander through
		// cancel().
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			// If a load has been requested cancel the load - unless we are currently in the
			// middle of a save!
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			// Stop the expander if it is still in use
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the built playlist only when the file loads, the loader is neither cancelled nor
	 * failed and the data is within maxAgeMillis; otherwise it returns null and sets STALE,
	 * NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Create a new Loader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is read before load, so the age does not include the time spent reading the
				// file.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Only build the playlist when the loader is neither cancelled nor failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long dataAgeInMillis = now - playlistLoader.timestamp; 
					// A negative age, where timestamp is after now, also counts as stale. Example:
					// with maxAgeMillis 86400000 and data loaded 25 hours earlier, the age is
					// 90000000, so the playlist is not built.
					if (maxAgeMillis > 0 && (dataAgeInMillis < 0 || dataAgeInMillis > maxAgeMillis)) {
						// The loaded data is older than the allowed maximum age
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);	
						// AudioService learns of the playlist here, before the caller broadcasts
						// it and sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL can
		// flag work already in progress; the CANCEL intent is still passed to super and queued,
		// and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (Podcast27084_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the single worker thread, one intent at a time in arrival order, so LOAD,
		// EXPAND and SAVE requests never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default allowable age of a playlist is 24 hours (24 * 60 * 60 * 1000 milliseconds)
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING; a null
				// filename is left out of the error broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and wins over a built
					// playlist, so a playlist loaded just before CANCEL arrives gets no loaded
					// broadcast and does not become current.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Build completed, broadcast 
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Reached for stale, missing, unreadable or failed data; receivers read
						// the reason from EXTRA_STATUS.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				// EXPAND needs a current playlist from an earlier load or expand; without one it
				// reports ERROR_EXPANDING with neither a filename nor an id.
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each of these four ids names a string-array resource read below, and each is 0
				// when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Needs EXTRA_SAVE_AFTER_EXPANDING set to true and a filename other than the empty
				// string; a null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveExpandedContent = (!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				final Playlist expandedPlaylist;
				// A CANCEL that arrives before the expander is created ends the request here, with
				// the playlist id in the error broadcast.
				if (cancelled) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// Have a playlist to modify and resources to retrieve content from, continue
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							// Get arrays of expanded data & add it to playlistExpander
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander is seeded with the current playlist's own arrays before
							// addTracks receives the four resource arrays; build then gives the
							// expanded playlist.
							playlistExpander.files = playlist.files;
							playlistExpander.descriptions = playlist.descriptions;
							playlistExpander.titles = playlist.titles;
							playlistExpander.trackTypes = playlist.trackTypes;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					// Expected a playlist to expand!
					expandedPlaylist = null;
				}
				// A cancel that reached the expander during addTracks or build wins over a built
				// result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the expanded playlist before the broadcast, which also
					// makes it current; the optional save runs last, so a failed save reports
					// ERROR_SAVING after EXPANDED has already gone out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveExpandedContent) {
						// If the playlist has been flagged for saving, save it now
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filename;
				setStatus(PlaylistStatus.SAVING);
				// This is only performed on the current playlist
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME); 
				savePlaylist(playlist, filename);
			} // else CANCEL is processed in onStartCommand
		}
	}

	/**
	 * Wraps the playlist in a new loader and saves it; success sets SAVED and broadcasts the
	 * filename, while a null playlist, a null or empty filename, or an IOException ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the success path from falling through to the error report
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The stored copy lets other components read the status through readStatus; commit writes
		// synchronously, so the value is stored before the request moves on.
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the constant's name, which readStatus turns back with valueOf, so
				// renaming a PlaylistStatus constant affects values already stored.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Matches the start of every ACTION_ constant below, but not of the EXTRA_ keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param pl - Playlist - the current playlist
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * These checks read the stored status, not the field, so they work from any component with a
	 * ContextWrapper and show the latest step of the most recent request.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus;
		playlistStatus = readStatus(cw);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus;
		playlistStatus = readStatus(cw);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus;
		playlistStatus = readStatus(cw);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN until a status has been stored; after that, the stored name is mapped back
	 * to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				cw.getSharedPreferences("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED_RCVR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set the current playlist accordingly - also done on PLAYLIST_EXPANDED
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		// The intent to broadcast on failing to load a playlist
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED_RCVR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason the load gave no playlist, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS,status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED_RCVR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set the current playlist accordingly - also done on PLAYLIST_LOADED
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED_RCVR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status name is always sent; filename and playlistId are added only when non-null, so
	 * receivers must allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_RCVR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	final static String ACTION_LOAD = 
			"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.action.LOAD";
	final static String ACTION_CANCEL = 
			"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.action.CANCEL";
	final static String ACTION_EXPAND = 
			"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.action.EXPAND";
	
	final static String ACTION_SAVE = 
			"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.action.SAVE";
	/**
	 * The actions ending in _RCVR are broadcast by this service; the four above are requests sent
	 * to it.
	 */
	final static String ACTION_PLAYLIST_LOADED_RCVR = 
			"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String ACTION_PLAYLIST_NOT_LOADED_RCVR = 
		"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String ACTION_PLAYLIST_SAVED_RCVR = 
			"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_SAVED";

	final static String ACTION_PLAYLIST_EXPANDED_RCVR = 
			"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	final static String ACTION_ERROR_RCVR = 
			"com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.ERROR";

	final static String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID";

	final static String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	final static String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID";

	final static String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	final static String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	final static String EXTRA_FILENAME = 
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME";

	final static String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.PLAYLIST_ID";

	final static String EXTRA_STATUS = 
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS";

	final static String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS"; // A value greater than zero indicates a maximum age for a playlist
	
	/**
	 * Builds an explicit LOAD request for this service that sets no age limit, unlike the 24-hour
	 * default onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(Podcast27084_PlaylistManager.ACTION_LOAD, 
				null, context, Podcast27084_PlaylistManager.class);
		result.putExtra(Podcast27084_PlaylistManager.EXTRA_FILENAME,filename);
		// Zero means the loaded playlist has no maximum age
		result.putExtra(Podcast27084_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
}
