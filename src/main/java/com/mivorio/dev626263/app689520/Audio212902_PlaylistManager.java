/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker, driven
 * by intents carrying one of the ACTION_ constants, and reports each outcome as a local broadcast.
 * Loading reads a cached playlist file and rejects it when it is older than a maximum age.
 * Expanding rebuilds the shared static current playlist with tracks from four string-array
 * resources and can chain into a save, while saving writes the current playlist to a named file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can query it through the static getStatus and is helpers. A cancel intent is caught
 * in onStartCommand on the main thread, ahead of the queued work, and flags the running loader or
 * expander.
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

public class Audio212902_PlaylistManager extends IntentService {

	// Actions this service handles
	public static final String ACTION_LOAD =
			"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager.action.CANCEL";
	/**
	 * Holds the same string as EXTRA_FILENAME, so load, expand and save requests all read the
	 * filename from one key.
	 */
	static final String EXTRA_PARAM_FILENAME =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME";

	// Extras used for expanding a playlist
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// The max age (in milliseconds) of the cached playlist file that can be used can be specified in the extra
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager.broadcast.ERROR";

	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	// This is the actual class that will do the reading in of the playlist
	private volatile Playlist.PlaylistLoader fileLoader;

	// Expands the current playlist with the tracks given in resource arrays
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read this
	 * field, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate; every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	// This is the current playlist.
	private static Playlist currentPlaylist;

	public Audio212902_PlaylistManager() {
		super("Audio212902_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Creates an intent that loads the specified playlist file, whatever its age
	 * @param playlistFilename
	 *            The filename of the playlist
	 */
	static Intent newLoadIntent(Context context, String playlistFilename) {
		Intent queueIntent = new Intent(ACTION_LOAD, null, context, Audio212902_PlaylistManager.class);

		// Add in the filename
		queueIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because it
		// tests for a non-positive age limit before it looks at staleness.
		queueIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0l);

		return queueIntent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * young enough. Otherwise it returns null, with the status left at LOADING for a cancelled or
	 * failed loader, or set to STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long timeToKeepCachedPlaylistFileMilliseconds) {
		Playlist loadedPlaylist = null;

		// Create the parser object
		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long dateNow = System.currentTimeMillis();

				fileLoader.load(this, playlistFilename);

				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// A cached playlist older than the max age (when one is given) is stale
					long timeFromLastGenCachedPlaylistMilliseconds = dateNow - fileLoader.timestamp;
					// Example: with the default max age of 86,400,000 ms and a file written
					// 90,000,000 ms ago, the age exceeds the limit and the file is stale; a
					// timestamp in the future gives a negative age and is also stale.
					boolean cachedPlaylistIsStale = timeFromLastGenCachedPlaylistMilliseconds < 0
								|| timeFromLastGenCachedPlaylistMilliseconds > timeToKeepCachedPlaylistFileMilliseconds;

					if (timeToKeepCachedPlaylistFileMilliseconds <= 0 || !cachedPlaylistIsStale) {
						loadedPlaylist = fileLoader.getPlaylist(this);
						// Set the status so people know we have a fresh playlist file
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast carrying whatever filename was given.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so after a save, onDestroy and a cancel act on this save loader
			// rather than on the last load loader.
			fileLoader = new Playlist.PlaylistLoader(playlist);

			if (fileLoader != null) {
				try {
					fileLoader.save(this, playlistFilename);

					// Set the status so people know the playlist file is saved
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// The error broadcast reports ERROR_SAVING because setStatus ran just before
					// it.
					broadcastError(playlistFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Writing into persistent storage
		status = newStatus;
		// Persisted under the key STATUS, which getStatus reads back from the same preferences
		// file.
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String savedPlaylistFilename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);

		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		// The filename is only sent when known
		if (playlistFilename != null) {
			localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		// .. and so is the playlist id
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(localIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the stored status is
				// current before the next step broadcasts it.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.mivorio.dev626263.app689520.Audio212902.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while EXPANDING, since an expand request can chain into a save.
	 */
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write is not flagged as cancelled; the
		// expander is cancelled whatever the status, if it is still pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isPending() || fileLoader.isRunning()) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Without the extra, the max age defaults to one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long timeToKeepCachedPlaylistFileMilliseconds = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist loadedPlaylist = loadPlaylist(playlistFilename, timeToKeepCachedPlaylistFileMilliseconds);

					// Cancellation wins over a result: the flag, a cancelled loader or a cancelled
					// expander left from an earlier expand all yield CANCELLED_LOADING, even if a
					// playlist was read.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (loadedPlaylist != null) {
						// Broadcasting
						if (loadedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist that later
							// expand and save requests work on.
							currentPlaylist = loadedPlaylist;
							localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						// Broadcasting
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader reported a failure.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, playlistFilename);

						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from the last load, expand or setCurrentPlaylist; without
				// one, the request fails with ERROR_EXPANDING.
				final Playlist expandingPlaylist = Audio212902_PlaylistManager.currentPlaylist;

				if (expandingPlaylist != null) {
					Playlist updatedPlaylist = null;
					final String playlistId = expandingPlaylist.id;

					// Resource ids of the arrays the playlist is expanded with
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still passes this check
					// and then fails inside savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else {
						// Build the expanded playlist from the resource arrays
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while addTracks runs.
							this.expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carry the playlist's own properties over to the expanded one
								Playlist.PlaylistExpander playlistExpander = this.expander;
								playlistExpander.description = expandingPlaylist.description;
								playlistExpander.category = expandingPlaylist.category;
								playlistExpander.author = expandingPlaylist.author;
								playlistExpander.imageUrl = expandingPlaylist.imageUrl;
								updatedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Expanding may have been cancelled in the meantime
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(updatedPlaylist);

						// Broadcasting
						if (updatedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared current playlist is replaced only after AudioService has
							// been notified.
							currentPlaylist = updatedPlaylist;
							// Send just the playlist id
							localIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);

							broadcaster.sendBroadcast(localIntent);
						}

						// Should we now save this playlist?
						if (saveAfterExpanding) {
							// The chained save runs in this same worker pass, so the status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(updatedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when there is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current at the time this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				// Need to pass in a filename of where the saved playlist will be written out to
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Save this current playlist
				savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any running work if we have been passed the cancel action
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this
				// reaches work already in progress in onHandleIntent; super still queues the
				// cancel intent, and onHandleIntent then ignores it.
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Specify we want this service to stop
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Matches the prefix of the ACTION_ and BROADCAST_ strings and the preferences file name; the
	 * EXTRA_ keys use a different prefix without Audio212902.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev626263.app689520." + "Audio212902" + ".PlaylistManager.";
	}

	/**
	 * The playlist is static, so it is shared by every instance of this service and outlives a
	 * destroyed instance within the same process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that the next expand or save request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
