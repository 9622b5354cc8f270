/*
 * Shows one podcast episode from the shared playlist and drives its playback and offline caching
 * through two bound services. The shown episode is the pair of playlist and trackIndex, and every
 * URI check, menu decision and status update reads that pair through getCurrentUri. onStart loads
 * the playlist, binds the playback and cache services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers. Button
 * taps, seek bar drags and menu choices reach the services as direct calls when bound or as
 * intents otherwise, and broadcasts flow back to update the status line, seek bar, play/pause
 * buttons and menu items only when their URI matches the shown episode. The playback position is
 * mirrored into the cache service so it can be restored when the episode is shown again.
 */
package com.mivorio.dev626263.app689520;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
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

import com.mivorio.dev626263.app689520.AudioService.PlaybackState;
import com.mivorio.dev626263.app689520.CacheItem.CacheStatus;

import java.util.Date;

/**
 * The activity is split between lifecycle callbacks, which connect the services and receivers, and
 * private helpers, which read the service state on demand; most helpers return early or do nothing
 * while a service reference is null.
 */
public class Podcast27084_Episode extends MivorioActivity {
	// Enables the download entries in the context and options menus.
	private static boolean downloadsEnabled = true;

	/**
	 * One checker shared by all instances of this page, used only by isParentReachable with the
	 * "material" argument.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	//---------------------------------------------------------------------------------------
	//	Instance Properties
	//---------------------------------------------------------------------------------------
	int pageId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 before any track is shown. It is saved under
	 * the "Track" key and is only changed by showTrack, and only when the index names an existing
	 * item.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareItem = true;
	
	/**
	 * Local broadcast manager set in onCreate; onStart registers the three receivers on it and
	 * onStop unregisters them, so it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcast;
	/**
	 * Turns true only once onServiceConnected receives a non-null service; bindPending covers the
	 * gap after bindService so onStart does not bind twice. onStop clears both flags.
	 */
	private boolean serviceBound;

	/**
	 * STREAM until onStart reads the preferred mode from PodcastPreferences; the play button and
	 * context item 15 use it, while context item 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Main-thread handler that delays restoring the status line after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the play/pause icons and the time, status, track and date texts; it is kept until
	 * applyColors resolves a theme or swatch color.
	 */
	private int toolbarColor = -536870913;

	/**
	 * Bound playback service, null while unbound; every use is guarded by a null check or goes
	 * through isPlaylistActive or isCurrentPlaying.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean bindPending;

	/**
	 * Same bound/pending pair as for the playback service, but for the cache service;
	 * cacheServiceBound is set on connection even when the binder's reference is empty.
	 */
	private boolean cacheServiceBound;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private boolean cacheBindPending;
	/**
	 * Shared playlist from Podcast27084_PlaylistManager, or the service's own instance when
	 * onServiceConnected finds that it is the same list.
	 */
	private Playlist playlist;
	/**
	 * Views found on first use and kept in fields; statusText and seekBar are cleared in onStop so
	 * they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView statusText;
	private TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Last toolbar swatch color, applied to the controls strip and the episode header backgrounds.
	 */
	private int swatchColor;
	
	/**
	 * Visibility the blink runnable applies next to the current-time label; it flips on every
	 * tick.
	 */
	private boolean blinkVisible;
	
	/**
	 * Options menu items found in onCreateOptionsMenu; they stay null until the menu exists, so
	 * every updater checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	
	/**
	 * One instance of each listener, so updateControls can switch the buttons strip between them
	 * without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Plays the shown track with the preferred play mode read in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Pauses only when the service is on the shown track; pausePlayback does that check.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			Podcast27084_Episode.this.pausePlayback();
		}
	}
	
	//---------------------------------------------------------------------------------------
	//	Nested Classes
	//---------------------------------------------------------------------------------------

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Runs on each BlinkTimer tick and alternates the current-time label between visible
			// and invisible. It does nothing until setCurrentTime has looked the label up at least
			// once.
			if (Podcast27084_Episode.this.timeCurrent != null) {
				final int visibility;
				if (Podcast27084_Episode.this.blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				Podcast27084_Episode.this.timeCurrent.setVisibility(visibility);
				Podcast27084_Episode.this.blinkVisible = !Podcast27084_Episode.this.blinkVisible;
			}
		}
	});

	/**
	 * Reacts to cache service broadcasts. Every branch except LOADED compares the broadcast's URI
	 * extra with getCurrentUri, so events for other episodes are ignored; the non-empty checks
	 * keep a page with no shown track, whose current URI is "", from matching.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			// LOADED carries a cache file name; only the two file names this page passes to the
			// cache service in cacheConnection trigger a menu refresh.
			if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED".equals(action)) {
	            final String fileName = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
	            if (fileName != null && (fileName.equals("audio_cache.dat") || fileName
	            		.equals("Podcast27084_cache.dat"))) {
	            	updateCacheMenuItems();
	            }
			} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				// DOWNLOADING reports its URI in FROM_URI; only the menu items change here, while
				// the status text is left to the downloader's PROGRESS broadcasts.
				final String currentFilename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				
				if (currentFilename != null
						&& currentFilename.length() > 0
						&& currentFilename.equals(getCurrentUri())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED"
					.equals(action) || "com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// The download of the shown episode is done: the progress bar is hidden
						// and the status shows DOWNLOADED before the cache entry is updated below.
						hideDownloadProgress();
						updateCacheMenuItems();
						setStatusText(CacheStatus.DOWNLOADED);
						// Stores the final state together with the playback position when the
						// audio service is bound and holds this file. A position of -1 means it
						// does not, and then only the state is stored.
						if (audioCacheService != null && playlist != null) {
							final int pos;
							if (audioService != null && audioService.getCurrentItem() != null
									&& fromUri.equals(audioService.getCurrentItem().url)) {
								pos = audioService.getCurrentPosition();
							} else {
								pos = -1;
							}
							if (pos != -1) {
								audioCacheService.setPositionAndState(fromUri, pos, CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setState(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED"
					.equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// The deleted notice shows at once; after 4500 ms the runnable restores
						// PLAYING or PAUSED if the service reports so, and otherwise the cache
						// status. It calls getCurrentUri again when it runs, so a track switch
						// during the delay is honored.
						setStatusMessage(context.getString(R.string.status_deleted));
						final Handler h = handler;
						if (h != null) {
							h.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(Podcast27084_Episode.this.getCurrentUri()));
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(Podcast27084_Episode.this.getCurrentUri()));
									}
									updateCacheMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast27084_Episode.this,
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// A cancelled cache download shows CANCELLED; the progress bar is hidden
						// only by the downloader's own CANCELLED broadcast.
						setStatusText(CacheStatus.CANCELLED);
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR"
					.equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						// A non-empty ERROR_MESSAGE is shown formatted through
						// R.string.error_message; a missing or empty one falls back to the generic
						// ERROR label.
						final String message = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILE");
				
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentUri())) {
						final String value = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATUS");
						if (value != null) {
							// STATUS must be the name of a CacheStatus constant, since valueOf
							// throws for any other string.
							final CacheStatus status = CacheStatus.valueOf(value);
							setStatusText(status);
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Follows the byte-level progress, cancellation and failure of the download of the shown
	 * episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(Podcast27084_Episode.this.getCurrentUri())) {
						// Missing byte extras default to 0, so an unknown total takes the else
						// branch and shows only the byte count without a bar.
						final long progress = intent.getLongExtra(
								"com.mivorio.dev626263.app689520.extra.PROGRESS_BYTES",
								0L);
						final long total = intent.getLongExtra(
								"com.mivorio.dev626263.app689520.extra.TOTAL_BYTES",
								0L);
						
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// The bar's max and progress are both in the units returned by
							// TimeFormatter.toKb. It stays visible while progress is below total
							// and is hidden once they are equal: converted values of 512 and 2048
							// keep it shown, 2048 and 2048 hide it.
							final int progInt = TimeFormatter.toKb(progress);
							final int totalInt = TimeFormatter.toKb(total);

							// The bar is looked up here on the first progress event, because it
							// may not have been needed before.
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(totalInt);
								downloadProgress.setProgress(progInt);
								downloadProgress.setVisibility(
										progInt < totalInt ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progress,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(Podcast27084_Episode.this.getCurrentUri())) {
						setStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			} else if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(Podcast27084_Episode.this.getCurrentUri())) {
						final String message = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
						
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							setStatusText(CacheStatus.ERROR);
						}
						// On failure the bar is hidden after the message is set, so the error
						// stays readable while the menu is brought back to the non-downloading
						// state.
						hideDownloadProgress();
						updateCacheMenuItems();
					}
				}
			}
		}
	}


	/**
	 * Polls the service once a second. It moves the bar and time label only when the service holds
	 * this playlist at the shown index, and re-posts itself on the seek bar only while playing, so
	 * pausing or stopping ends the loop; setupSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Podcast27084_Episode.this.seekBar != null
					&& Podcast27084_Episode.this.audioService != null
					&& (Podcast27084_Episode.this.audioService.isPlaying() || 
							Podcast27084_Episode.this.audioService.isPaused())) {
				
				final boolean samePlaylist;
				
				if (Podcast27084_Episode.this.playlist != null
						&& Podcast27084_Episode.this.playlist.isSamePlaylist(Podcast27084_Episode.this.audioService.getPlaylist())) {
					samePlaylist = true;
				} else {
					samePlaylist = false;
				}	
				
				final boolean sameTrack;

				if (samePlaylist
						&& Podcast27084_Episode.this.audioService.currentIndex == Podcast27084_Episode.this.trackIndex) {
					sameTrack = true;
				} else {
					sameTrack = false;
				}
				
				if (sameTrack) {
					final int pos = Podcast27084_Episode.this.audioService.getCurrentPosition();
					// A position of 0 or less shows as 0:00 rather than a formatted zero.
					if (pos > 0) {
						Podcast27084_Episode.this.seekBar.setProgress(pos);
						Podcast27084_Episode.this.setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						Podcast27084_Episode.this.seekBar.setProgress(0);
						Podcast27084_Episode.this.setCurrentTime("0:00");
					}
				}
				
				if (Podcast27084_Episode.this.audioService.isPlaying()) {
					Podcast27084_Episode.this.seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Finds the seek bar on first use; callers then use the field directly, which this call has
	 * just filled or left null.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev626263.app689520.extra.CURRENT_ITEM");

				// State is applied only when the broadcast is for player type 2, the value this
				// page gives the service, and this playlist's current index is the shown track,
				// and the broadcast item is the same as the playlist's current item. Any other
				// state broadcast, such as one for another episode, resets the bar to 0:00, shows
				// the play button and starts blinking.
				if (playerType == 2
						&& Podcast27084_Episode.this.playlist != null && currentItem != null &&
						Podcast27084_Episode.this.playlist.getCurrentIndex() == Podcast27084_Episode.this.trackIndex &&
						AudioItem.areSame(currentItem, Podcast27084_Episode.this.playlist.getCurrentItem())) {
					// STATE must be the name of a PlaybackState constant, since valueOf throws for
					// any other string.
					final PlaybackState state = PlaybackState.valueOf(stateText);
					
					// The pause button shows only while Playing; every other state shows play.
					updateControls(state == PlaybackState.Playing);

					final CacheStatus status;
					
					if (state == PlaybackState.Playing) {
						setupSeekBar();
						startBlink();
						// resolveStatus prefers any cache status over PLAYING: a downloaded
						// episode shows DOWNLOADED, and one the cache knows nothing about shows
						// PLAYING.
						status = resolveStatus(getCurrentUri(), CacheStatus.PLAYING);
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						status = CacheStatus.PAUSED;
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						status = resolveStatus(getCurrentUri(), CacheStatus.STOPPED);
					} else if (state == PlaybackState.Preparing) {
						startBlink();
						if (Podcast27084_Episode.this.playlist != null) {
							final AudioItem current = Podcast27084_Episode.this.playlist
									.getItem(Podcast27084_Episode.this.trackIndex);
							
							// Only a remote item that is not cached yet needs buffering
							if (current != null && current.isDownloadable() && (audioCacheService == null
									|| !audioCacheService.isDownloaded(current.url))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
						// Preparing leaves the status text unchanged unless buffering is shown,
						// and skips the goto update below; states other than these four are
						// ignored.
						return;
					} else {
						return;
					}
					setStatusText(status);
					if (state == PlaybackState.Playing) {
						// The goto item is re-evaluated only for Playing.
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updateControls(false);
					startBlink();
				}
			} else if ("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILE");
				
				// Positions for the shown episode move the bar and label and are also saved in the
				// cache service, so they can be restored when the episode is shown later.
				if (isCurrentUri(fromUri)) {
					final int pos = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						Podcast27084_Episode.this.seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.setPosition(fromUri, pos);
					}
				}
			} else if ("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex shadows the field; the comparison below is between the
				// broadcast's index and the field.
				final int trackIndex = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", -1);
				
				// Follows the service to its new track in this playlist, but only when the index
				// differs, so the screen is not redrawn for the track already shown.
				if (trackIndex != Podcast27084_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev626263.app689520.broadcast.ERROR".equals(action)) {
				// Errors from the playback service change the status only while it is bound.
				if (Podcast27084_Episode.this.audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	

	//---------------------------------------------------------------------------------------
	//	Service Support
	//---------------------------------------------------------------------------------------
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder's reference, which may be empty; in that case the page
		// stays unbound and nothing else runs.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Podcast27084_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (Podcast27084_Episode.this.audioService == null) {
				return;
			}
			Podcast27084_Episode.this.serviceBound = true;
			Podcast27084_Episode.this.setupSeekBar();
			// Reconciles playlists: an empty service gets this list; a matching list replaces this
			// page's copy; a service that is not preparing, playing or paused is switched to this
			// list; a service busy with another list keeps it.
			if (Podcast27084_Episode.this.playlist != null) {
				final Playlist servicePlaylist = Podcast27084_Episode.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Podcast27084_Episode.this.audioService.setPlaylist(Podcast27084_Episode.this.playlist);
					Podcast27084_Episode.this.audioService.playerType = 2;
				} else if (Podcast27084_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
					// Prefer service version
					Podcast27084_Episode.this.playlist = servicePlaylist;
				} else if (servicePlaylist.state != PlaybackState.Preparing
						&& servicePlaylist.state != PlaybackState.Playing
						&& servicePlaylist.state != PlaybackState.Paused) {
					Podcast27084_Episode.this.audioService.setPlaylist(Podcast27084_Episode.this.playlist);
					Podcast27084_Episode.this.audioService.playerType = 2;
				}
				// Menu visibility depends on the service and the playlist, so the options menu is
				// rebuilt.
				supportInvalidateOptionsMenu();
				
				// When the service is paused on this very item, blinking is stopped so the paused
				// time stays steady.
				if (Podcast27084_Episode.this.audioService != null && Podcast27084_Episode.this.playlist
						.getCurrentIndex() == Podcast27084_Episode.this.trackIndex &&
						(Podcast27084_Episode.this.audioService.getState() == PlaybackState.Paused)) {
					final AudioItem current = Podcast27084_Episode.this.playlist.getCurrentItem();
					
					if (current != null && AudioItem.areSame(current, Podcast27084_Episode.this.audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// With no playlist of its own, the page adopts the service's list when it is
				// non-empty, belongs to player type 2, and records a class name equal to this
				// class or a fragment contained in it; the list's current track is then shown.
				final Playlist servicePlaylist = Podcast27084_Episode.this.audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& Podcast27084_Episode.this.audioService.playerType == 2) {
					final String className = Podcast27084_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.className) || className
							.contains(servicePlaylist.classNameFragment)) {
						Podcast27084_Episode.this.playlist = servicePlaylist;
						showTrack(Podcast27084_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		// Only the reference and the bound flag are cleared; bindPending stays as it is until
		// onStop.
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Podcast27084_Episode.this.serviceBound = false;
			Podcast27084_Episode.this.audioService = null;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			Podcast27084_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Podcast27084_Episode.this.cacheServiceBound = true;
			
			if (Podcast27084_Episode.this.audioCacheService != null) {
				Podcast27084_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
				Podcast27084_Episode.this.audioCacheService.startMergeAndDelete("Podcast27084_cache.dat");
				
				if (Podcast27084_Episode.this.playlist != null) {
					final AudioItem current = Podcast27084_Episode.this.playlist
							.getItem(Podcast27084_Episode.this.trackIndex);
					
					if (current != null) {
						refreshCacheStatus(current.url);
						
						// The saved position is restored only when the playback service is not on
						// this track, since otherwise setupSeekBar and the updater already show
						// the live position.
						final boolean serviceOnThisTrack;
						if (Podcast27084_Episode.this.audioService == null) {
							serviceOnThisTrack = false;
						} else if (Podcast27084_Episode.this.playlist.isSamePlaylist(Podcast27084_Episode.this.audioService
								.getPlaylist())
								&& Podcast27084_Episode.this.audioService.currentIndex == Podcast27084_Episode.this.trackIndex) {
							serviceOnThisTrack = true;
						} else {
							serviceOnThisTrack = false;
						}
						if (!serviceOnThisTrack) {
							updateProgressFor(current.url);
						}
					}
					
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Podcast27084_Episode.this.cacheServiceBound = false;
			Podcast27084_Episode.this.audioCacheService = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27084_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(Podcast27084_Episode.this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Finishes explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids are those added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel, 14
	 * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cache actions call the bound cache
	 * service, or start it with an intent when unbound; cancel needs it bound. Cases that break
	 * rather than return reach the analytics call after the switch.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case 12:
			if (audioCacheService != null) {
				// Plain download without autoplay.
				audioCacheService.requestDownload(getCurrentUri(), false);
			} else {
				final Intent download = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentUri());
				download.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
				
				startService(download);
			}
			return true;
		case 11:
			if (playlist != null) {
				final AudioItem current = playlist.getItem(trackIndex);
				
				if (current != null) {
					// A fresh request code from RequestCodes.next() for a pending intent that
					// plays this playlist at the shown index; it goes to the service either
					// through startDownload or as the AUTOPLAY_INTENT extra.
					final int requestCode = RequestCodes.next();
					final PendingIntent playIntent = Podcast27084.createPendingPlay(this, playlist, trackIndex,
							current.title, requestCode);
					
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
					} else {
						final Intent download = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentUri());
						download.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", true);
						download.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT", playIntent);
						startService(download);
					}
					// Leaves the switch only when an item was found; the download is then followed
					// by the analytics call.
					break;
				}
			}
			return true;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentUri());
			} else {
				final Intent delete = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				delete.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentUri());
				startService(delete);
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case 14:
			// Streams regardless of the preferred play mode.
			playTrack(PlayMode.STREAM);
			break;
		case 15:
			// Plays with the preferred mode, which may stream, play from the cache or queue a
			// download.
			playTrack(playMode);
			break;
		case 16:
			// Pause applies only when the service is on the shown track.
			if (isCurrentPlaying()) {
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlaylistActive()) {
				// Stop is sent as an intent so the service handles it even if the binding is lost
				// meanwhile.
				final Intent stop = new Intent("com.mivorio.dev626263.app689520.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stop);
			}
			return true;
		case 18:
			if (isPlaylistActive()) {
				// Rewind seeks the service to 0 and saves 0 for the playlist's current item, which
				// may differ from the shown track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						audioCacheService.setPosition(current.url, 0);
					}
				}
				if (getSeekBar() != null) {
					// The bar is reset only when the service is on the shown track, because
					// isPlaylistActive alone does not mean this track is the one playing.
					if (isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers the receivers on it.
		this.localBroadcast = LocalBroadcastManager
				.getInstance(this);
		setToolbarTitle(R.string.Podcast27084_activity_title);
		
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id the inflated controls have in their own layout.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			final View stubView = controlsStub.inflate();
			if (stubView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Play, pause and the buttons strip all open the audio context menu on a long press; the
		// play and pause listeners are set here, and the strip's click listener is set by
		// updateControls.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Looked up once and kept for later instances of this activity object.
		if (pageId == -1) {
			pageId = AppUtils.getPodcastId(this, "com.mivorio.dev626263.app689520.Podcast27084");
		}
		
		if (savedInstanceState != null) {
			// Restores the index saved by onSaveInstanceState; showing it needs a playlist, which
			// onStart loads if none is set yet.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// Falls back to the launch intent's TRACK_INDEX when a playlist exists but no track was
		// restored.
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast27084_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		ActivityHelper.loadInlineAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 takes the tint from the toolbar theme.
		applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(
			final ContextMenu menu,
			final View v,
			final ContextMenu.ContextMenuInfo menuInfo
			) {
		// Builds the audio menu from the current service and cache state; nothing beyond the
		// header is added unless the cache service is bound and a playlist exists.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			final AudioItem current = playlist.getItem(trackIndex);
			
			// The first branch covers a remote episode that is not yet in the cache.
			if (current != null && current.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {
				// Remote item that is not in the cache
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				// Cancel is offered while the episode is queued or downloading.
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}
				boolean canStream;
				
				final String fromUri = getCurrentUri();
				
				if (audioCacheService != null) {
					final CacheStatus status = audioCacheService.getStatus(fromUri);
					
					// Streaming is offered only for statuses other than STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING and PAUSED, so an episode already in use or cached is
					// not streamed a second time.
					if (status == CacheStatus.STREAMING ||
							status == CacheStatus.DOWNLOADING ||
							status == CacheStatus.DOWNLOADED ||
							status == CacheStatus.PLAYING ||
							status == CacheStatus.PAUSED) {
						canStream = false;
					} else {
						canStream = true;
					}
				} else {
					canStream = false;
				}
				if (canStream) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}
				
				// Pause needs the service on this track and playing; stop also allows a paused
				// track.
				if (isCurrentPlaying() && audioService
						.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService
						.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// Without the playback service isCurrentPlaying is false, so Play is always added
				// here and the right side of the test is never evaluated.
				if (!isCurrentPlaying() || !audioService
						.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			} else {
				// Local or cached item with the service bound: Play unless this track is playing,
				// Pause while it plays, Stop while it plays or is paused.
				if (!isCurrentPlaying() || !audioService
						.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService
						.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService
						.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered once the bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}
			// Delete is offered for any downloaded episode, whichever branch ran above.
			if (audioCacheService.isDownloaded(getCurrentUri())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Keeps references to the goto, download, cancel and delete items so the updaters can
		// toggle them later without a Menu.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareItem) {
	        // Get the MenuItem for the action item
			final MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
				// Pinned to the toolbar with its own icon; the second null check repeats the first
				// and changes nothing.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ActivityHelper.loadInlineAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// Re-reads the shared playlist, keeping the old one if the manager has none, and shows the
		// intent's TRACK_INDEX; an intent without it leaves the shown track alone.
		if (intent != null) {
			setIntent(intent);
			final Playlist playlist = Podcast27084_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		
		// The download, cancel, delete, stop and rewind items behave like context items 12, 13,
		// 19, 17 and 18.
		switch (item.getItemId()) {
		case R.id.share:
			// Builds "title (author, album, date) uri", leaving out whatever is empty. For
			// example, an author "Ann" with no album and a parsable date gives "Ep 5 (Ann,
			// <date>) <uri>". Without a playlist, the activity title is shared instead.
			String title = "";
			String shareText = getTitle().toString();
			
			if (playlist != null) {
				final AudioItem current = playlist.getItem(trackIndex);
				
				if (current != null) {
					title = current.title;
					final String author = current.author;
					final String album = current.album;
					final String dateText = current.date;
					final boolean hasAuthor = author != null && author.length() > 0;
					final boolean hasAlbum = album != null && album.length() > 0;
					final boolean hasDate = dateText != null && dateText.length() > 0;
					
					if (hasAuthor || hasAlbum || hasDate) {
						title += " (";
						if (hasAuthor) {
							title += author;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								final Date datePublished = DateParser.parse(dateText);
								if (datePublished != null) {
									title += ", " + DateUtils.formatDateTime(this,
											datePublished.getTime(), DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								final Date datePublished = DateParser.parse(dateText);
								if (datePublished != null) {
									title += ", " + DateUtils.formatDateTime(this,
											datePublished.getTime(), DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							final Date datePublished= DateParser.parse(dateText);
							if (datePublished != null) {
								title += DateUtils.formatDateTime(this,
										datePublished.getTime(), DateUtils.FORMAT_ABBREV_ALL |
										DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					title = title + " " + current.url;
				} else {
					title = "";
				}
				shareText = title;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// R.string.listening_to wraps the text built above.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.requestDownload(getCurrentUri(), false);
			} else {
				final Intent download = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentUri());
				download.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
				
				startService(download);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCached(getCurrentUri());
			} else {
				final Intent delete = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				delete.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentUri());
				
				startService(delete);
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				final Intent stop = new Intent("com.mivorio.dev626263.app689520.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stop);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					final AudioItem current = playlist.getCurrentItem();
					if (current != null) {
						audioCacheService.setPosition(current.url, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				// -1 means the playlist has no current track, which gives a toast instead.
				final int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					showTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Goto is visible when the service holds this playlist and its current index is set and
		// differs from the shown one: current 3 with 5 shown makes it visible, current 5 with 5
		// shown hides it.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean playlistActive = playlist.isSamePlaylist(
						audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playlistActive && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// Unlike updateCacheMenuItems, this sets every item on each preparation instead of
		// changing only what differs.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			final String fromUri = getCurrentUri();
			
			final AudioItem current = playlist.getItem(trackIndex);
			// isEpisode means a remote item that is not downloaded yet; download and cancel depend
			// on it, delete depends on the opposite.
			final boolean isEpisode = current != null && current.isDownloadable() && !audioCacheService.isDownloaded(fromUri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(isEpisode && canDownload(fromUri));
			}
			if (cancelDownloadItem != null) {
				// Here cancel shows while the episode is queued or downloading;
				// updateCacheMenuItems shows it only while downloading.
				cancelDownloadItem.setVisible(isEpisode && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(current != null && current.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Loads the playlist, shows the track, reads the play mode, binds both services and
		// registers the receivers; everything bound or registered here is released in onStop.
		super.onStart();
		
		if (this.playlist == null) {
			this.playlist = Podcast27084_PlaylistManager.getCurrentPlaylist();
		}
		
		if (this.playlist != null) {
			final int trackIndex;
			// An index already held, restored or kept from before a restart, wins over the
			// intent's extra.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds once per start; the pending flag blocks a second bind until onStop clears it.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			
			final Intent start = new Intent("com.mivorio.dev626263.app689520.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Player type 2 is the value the state receiver checks before applying broadcasts to
			// this page.
			start.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
			
			bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindPending) {
			cacheBindPending = true;
			final Intent start = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			startService(start);
			bindService(start, cacheConnection, Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);
		} else {
			// Already bound: the cache file selection and merge are repeated on every start.
			if (cacheServiceBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.startMergeAndDelete("Podcast27084_cache.dat");
			}
		}

		// Broadcast Receivers
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null, and onStop
			// nulls the fields, so one of each is registered per start.
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        this.audioServiceReceiver = new AudioServiceReceiver();
	        if (this.audioServiceReceiver != null) {
				this.localBroadcast.registerReceiver(
						this.audioServiceReceiver, filter);
	        }
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev626263.app689520.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcast.registerReceiver(
						this.fileDownloaderReceiver, filter);
			}
		}
		
		if (this.audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null) {
				this.localBroadcast.registerReceiver(
						this.audioCacheReceiver, filter);
			}
		}
		// bindService is asynchronous, so on a first start audioService is still null here and
		// this only finds the seek bar; onServiceConnected calls it again.
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs while the cache service reference is still set, because it is nulled just below.
		AudioCacheService.saveCacheIfNeeded(this, audioCacheService);

		// A binding still pending is unbound too, matching the bindService call made in onStart.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			this.serviceBound = false;
			this.bindPending = false;
			this.audioService = null;
		}

		if (cacheServiceBound || cacheBindPending) {
			unbindService(cacheConnection);
			this.cacheServiceBound = false;
			this.cacheBindPending = false;
			this.audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			this.localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			this.localBroadcast.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			this.localBroadcast.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Dropped so the next start looks the views up again.
		this.statusText = null;
		this.seekBar = null;
	}
	
	/**
	 * Adds an item with group 0 and order 0 unless the id is already present, so building the menu
	 * again does not duplicate entries.
	 */
	private static void addMenuItem(
			final ContextMenu menu,
			final int id,
			final int resToUse
			) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resToUse);
		}
	}
	
	private void applyColors(final int themeColor) {
		// -1 means: take the color from the toolbar theme
		if (themeColor == -1) {
			final int attr = ThemeAttributes.getAttrValue(this, R.attr.toolbar_theme);
			// 0 means the theme gives no toolbar_theme attribute, and toolbarColor keeps its
			// current value.
			if (attr != 0) {
				final TypedArray themeValues = ThemeAttributes.resolveReference(this, attr);
				toolbarColor = ThemeAttributes.toColor(themeValues);
			}
		} else {
			this.toolbarColor = themeColor;
		}
		
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
		
		text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
		
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
		
		text = (TextView) findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
		
		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
	}
	
	/**
	 * False without the cache service; otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING allows a download, e.g. NONE, CANCELLED or ERROR.
	 */
	private boolean canDownload(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheStatus status = audioCacheService.getStatus(fromUri);
		
		return status != CacheStatus.QUEUED &&
			status != CacheStatus.DOWNLOADING &&
			status != CacheStatus.DOWNLOADED &&
			status != CacheStatus.PLAYING;
	}

	/**
	 * Looks the bar up if needed and hides it; safe to call when the layout has no such bar.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True when the service holds this playlist and its current index is the shown track; it does
	 * not check that playback is actually running.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(
				audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}
	
	/**
	 * Only DOWNLOADING counts; a QUEUED episode gives false.
	 */
	private boolean isDownloading(final String id) {
		if (audioCacheService == null) {
			return false;
		}
		return audioCacheService.getStatus(id) == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Null or empty ids never match, even when no track is shown and getCurrentUri returns "".
	 */
	private boolean isCurrentUri(final String id) {
		return id != null && id.length() > 0 && id.equals(getCurrentUri());
	}
	
	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(
				audioService.getPlaylist());
	}
	
	private boolean isQueuedOrDownloading(final String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheStatus status = audioCacheService.getStatus(fromUri);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Starts the playback service with the intent, then binds if not bound yet so broadcasts and
	 * the service reference become available; when already bound only the seek bar is refreshed.
	 */
	private void launchService(final Intent intent) {
		startService(intent);
		if (!this.serviceBound) {
			this.bindPending = true;
			bindService(intent, audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	/**
	 * URL of the shown item, or "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}
	
	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(final String id) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(id);
		}
		return CacheStatus.NONE;
	}
	
	/**
	 * Current bar position, or 0 without a bar; playTrack sends it as SEEK_TO so playback resumes
	 * where the bar stands.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Pauses only when the service is on the shown track; the cache state is set to PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			final boolean active;
			
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.currentIndex == trackIndex) {
					active = true;
				} else {
					active = false;
				}
			} else {
				active = false;
			}
			
			if (active) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentUri(), CacheStatus.PAUSED);
				}
				startService(new Intent("com.mivorio.dev626263.app689520.audio.action.PAUSE", null,
						this.getApplicationContext(),
						AudioService.class));
			}
		}
	}

	/**
	 * Plays the shown episode. The playlist is handed to the service first, so the TRACK_INDEX in
	 * the PLAY intent refers to this list. Asset or downloaded items play directly. A non-live
	 * remote item plays from the cache if it is downloaded, streams in STREAM mode, and is
	 * otherwise queued for download with autoplay.
	 */
	private void playTrack(
			final PlayMode playMode) {
		// Nothing happens for a missing playlist or an invalid index.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			final AudioItem current = playlist.getItem(trackIndex);
			
			if (current != null) {
				if (current.isAsset() || current.isCached()) {
					// Asset or downloaded file
					final Intent play = new Intent(
							"com.mivorio.dev626263.app689520.audio.action.PLAY", null,
							getApplicationContext(),
							AudioService.class);
					play.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
					
					// The bar position is sent as SEEK_TO and also stored in the cache, so the
					// saved position matches where playback starts.
					final int seekPos = getSeekProgress();
					play.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPos);
					
					if (audioCacheService != null) {
						audioCacheService.setPosition(current.url, seekPos);
					}
					
					setStatusText(CacheStatus.PLAYING);
					launchService(play);
				} else if (!current.source.isLive() && current.isDownloadable()) {
					// Attempt to play, possibly downloading
					if (this.audioCacheService != null) {
						if (this.audioCacheService.isDownloaded(current.url)) {
							// Play from cache
							final Intent play = new Intent(
									"com.mivorio.dev626263.app689520.audio.action.PLAY", null,
									getApplicationContext(),
									AudioService.class);
							
							play.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
							
							final int seekPos = getSeekProgress();
							play.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPos);
							
							audioCacheService.setPosition(current.url, seekPos);
							
							// If the service is already streaming this URI, the status says
							// STREAMING rather than PLAYING.
							if (audioService != null && audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().url) && audioService
									.isCurrentStreaming()) {
								setStatusText(CacheStatus.STREAMING);
							} else {
								setStatusText(CacheStatus.PLAYING);
							}
							
							launchService(play);
						} else if (playMode == PlayMode.STREAM) {
							// Stream from URL
							final Intent play = new Intent(
									"com.mivorio.dev626263.app689520.audio.action.PLAY", null,
									getApplicationContext(),
									AudioService.class);
							play.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
							
							final int seekPos = getSeekProgress();
							play.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPos);
							
							audioCacheService.setPosition(current.url, seekPos);
							
							// The reverse: if the service already plays this URI from the cache,
							// PLAYING is shown instead of STREAMING.
							if (audioService != null && audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().url) && audioService
									.isFromCache()) {
								setStatusText(CacheStatus.PLAYING);
							} else {
								setStatusText(CacheStatus.STREAMING);
							}

							launchService(play);
						} else {
							// Download mode: nothing happens if the episode is already queued,
							// downloading, downloaded or playing.
							if (canDownload(current.url)) {
								final String fromUri = current.url;
								if (fromUri != null && fromUri.length() > 0) {
									// With caching disabled the toast reports external storage as
									// unavailable; the saved position is stored before the
									// download starts.
									if (CacheSettings.isCacheEnabled()) {
										audioCacheService.setPosition(current.url, getSeekProgress());
										// A download refused by the cache service is reported with
										// a toast. Once downloaded, the page's play intent plays it.
										if (!audioCacheService.startDownload(fromUri, false, true,
												Podcast27084.createPendingPlay(this, playlist, trackIndex, current.title, RequestCodes.next()))) {
											Toast.makeText(this,
													R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this,
												R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						// Without the cache service a remote episode is not played and the user
						// gets a toast.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Any cache status other than NONE wins over the given status: cache DOWNLOADED with PLAYING
	 * returns DOWNLOADED, cache NONE with STOPPED returns STOPPED. An unbound cache service counts
	 * as NONE.
	 */
	private CacheStatus resolveStatus(final String id, final CacheStatus status) {
		final CacheStatus cacheStatus;
		if (audioCacheService != null) {
			cacheStatus = audioCacheService.getStatus(id);
		} else {
			cacheStatus = CacheStatus.NONE;
		}	
		if (cacheStatus != CacheStatus.NONE) {
			return cacheStatus;
		}
		return status;
	}

	/**
	 * Without the cache service the status line is left unchanged.
	 */
	private void refreshCacheStatus(final String fromUri) {
		if (audioCacheService != null) {
			final CacheStatus status = audioCacheService.getStatus(fromUri);
			setStatusText(status);
		}
	}
	
	/**
	 * Puts the bar at 0 and the label at 0:00; the total time is left as it is.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void setCurrentTime(final String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private void setStatusMessage(final String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the line; every other status shows its label.
	 */
	private void setStatusText(final CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setTotalTime(final String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * Finds the bar again on every call, not lazily. When the service is prepared on the shown
	 * track it shows the live duration and position and starts the updater; otherwise it restores
	 * the position saved in the cache. It then installs the drag listener and sets the play/pause
	 * buttons.
	 */
	private void setupSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (this.seekBar != null && this.audioService != null) {
			final boolean sameList;
			
			if (this.playlist != null && this.playlist.isSamePlaylist(
					this.audioService.getPlaylist())) {
				sameList = true;
			} else {
				sameList = false;
			}
			final boolean sameTrack;
			if (sameList && this.audioService.currentIndex == this.trackIndex) {
				sameTrack = true;
			} else {
				sameTrack = false;
			}
			
			// Both the bar maximum and the total time come from the service's duration, so bar
			// positions and formatted times share one scale.
			if (this.audioService.isPrepared() && sameTrack) {
				this.seekBar.setMax(this.audioService.getDuration());
				final int pos = this.audioService.getCurrentPosition();
				if (pos > 0) {
					this.seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int dur = this.audioService.getDuration();
				if (dur > 0) {
					setTotalTime(TimeFormatter.formatTime(dur));
				} else {
					setTotalTime("0:00");
				}
				if (this.audioService.isPlaying()) {
					// Starts the once-a-second updater only while playing.
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				final AudioItem track;
				if (this.playlist != null) {
					track = this.playlist.getItem(this.trackIndex);
				} else {
					track = null;
				}
				if (this.audioCacheService != null && track != null) {
					final int pos = this.audioCacheService.getPosition(track.url);
					if (pos > 0) {
						this.seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}
			
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only user drags act; the setProgress calls from the updater and receivers
					// pass fromUser false, so they do not loop back into seekTo.
					if (fromUser && Podcast27084_Episode.this.audioService != null) {
						final boolean samePlaylist;
						
						if (Podcast27084_Episode.this.playlist != null
								&& Podcast27084_Episode.this.playlist.isSamePlaylist(
										Podcast27084_Episode.this.audioService.getPlaylist())) {
							samePlaylist = true;
						} else {
							samePlaylist = false;
						}	
						final boolean sameTrack;
						if (samePlaylist
								&& Podcast27084_Episode.this.audioService.currentIndex == Podcast27084_Episode.this.trackIndex) {
							sameTrack = true;
						} else {
							sameTrack = false;
						}
						
						// The service seeks only when it is on the shown track; dragging another
						// episode's bar just moves its saved position.
						if (sameTrack) {
							Podcast27084_Episode.this.audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.formatTime(progress));
						
						// The dragged position is saved for the shown episode in every case, so
						// the next play starts there.
						if (Podcast27084_Episode.this.audioCacheService != null) {
							Podcast27084_Episode.this.audioCacheService.setPosition(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			
			final boolean playing;
			
			// The pause button shows only while the service plays the shown track.
			if (this.audioService.isPlaying() && sameTrack) {
				playing = true;
			} else {
				playing = false;
			}
			updateControls(playing);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	private void showTrack(
			final int trackIndex) {
		if (this.playlist != null) {
			final AudioItem track = this.playlist.getItem(trackIndex);
			if (track != null) {
				this.trackIndex = trackIndex;
				final String title = track.title;
				final String description = track.description;
				String dateText = "";
				if (track.date != null && track.date.length() > 0) {
					final Date datePublished = DateParser.parse(track.date);
					final Date now = new Date();
					if (datePublished != null) {
						// A parsable date is shown as a span relative to now in minute steps with
						// abbreviations; an unparsable date is shown as its raw text.
						dateText = DateUtils.getRelativeTimeSpanString(
								datePublished.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = track.date;
					}
				}
				
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				
				final TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown one-based: index 0 in a 10-item playlist gives the arguments 1 and 10.
					final String text = getString(R.string.x_of_y,
							this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(text);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				final TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// artistString is a constant empty string, so the else branch runs and the artist
				// heading, line and text are hidden.
				final String artistString = "";
				
				if (artistString.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistString);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// The cache status goes in first; the progress bar stays only while that status is
				// DOWNLOADING.
				refreshCacheStatus(track.url);
				if (getCacheStatus(track.url) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Restores the saved position when it is positive.
				updateProgressFor(track.url);
				if (track.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(track.duration));
					if (getSeekBar() != null) {
						// The item's duration is multiplied by 1000 for the bar maximum, so a
						// duration of 90 gives 90000.
						this.seekBar.setMax(track.duration * 1000);
					}
				}
				this.updateGotoMenuItem();
				this.updateCacheMenuItems();
				// Runs last so the service's live state can overwrite the cache status shown
				// above.
				this.syncPlaybackState();
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getPodcastTitle(this, pageId)).append(")");
			}
		}
	}

	/**
	 * Starts only once setCurrentTime has found the time label; the label is made visible as
	 * blinking starts.
	 */
	private void startBlink() {
		if (blinkTimer != null && timeCurrent != null) {
			this.blinkTimer.start();
			this.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			this.blinkTimer.stop();
		}
	}

	/**
	 * Applies the service's state the way a STATE_CHANGED broadcast does, but without checking
	 * that the service is on the shown track; Preparing shows buffering only for a remote item not
	 * yet cached.
	 */
	private void syncPlaybackState() {
		if (this.audioService != null) {
			updateControls(this.audioService.isPlaying());
			final PlaybackState state = this.audioService.getState();
			final CacheStatus status;
			
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				startBlink();
				status = resolveStatus(getCurrentUri(), CacheStatus.PLAYING);
				setStatusText(status);
			} else if (state == PlaybackState.Paused) {
				stopBlink();
				status = CacheStatus.PAUSED;
				setStatusText(status);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				status = resolveStatus(getCurrentUri(), CacheStatus.STOPPED);
				setStatusText(status);
			} else if (state == PlaybackState.Preparing) {
				startBlink();
				if (this.playlist != null) {
					final AudioItem current = this.playlist.getItem(this.trackIndex);
					// Only a remote item that is not cached yet needs buffering
					if (current != null && current.isDownloadable() && (this.audioCacheService
							== null || !this.audioCacheService.isDownloaded(current.url))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and rebuilds the menu only when one of them
	 * changed, so frequent progress broadcasts do not redraw it each time.
	 */
	private void updateCacheMenuItems() {
		boolean update = false;
		if (audioCacheService != null && playlist != null) {
			final String fromUri = getCurrentUri();
			
			final AudioItem current = playlist.getItem(trackIndex);
			final boolean isEpisode = current != null && current.isDownloadable() && !audioCacheService.isDownloaded(fromUri);
			
			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean newState = isEpisode && canDownload(fromUri);
				if (visible != newState) {
					downloadItem.setVisible(newState);
					update = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				// Cancel shows only while DOWNLOADING here.
				final boolean newState = isEpisode && isDownloading(fromUri);
				if (visible != newState) {
					cancelDownloadItem.setVisible(newState);
					update = true;
				}
			}
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean newState = current != null && current.isDownloadable() && audioCacheService.isDownloaded(
						getCurrentUri());
				if (visible != newState) {
					deleteItem.setVisible(newState);
					update = true;
				}
			}
		} else {
			// Without the cache service or a playlist all three cache items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update = true;
			}
		}
		
		if (update) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows exactly one of play and pause and points the strip's click at the matching action:
	 * while playing, a tap on the strip pauses; otherwise it plays.
	 */
	private void updateControls(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Goto is shown when the service holds this playlist and the playlist's current index is not
	 * the shown track; the menu is rebuilt only when the visibility changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			final boolean visible = gotoCurrentTrackItem.isVisible();
			final boolean newState;
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistActive() && !isCurrentTrack()) {
					newState = true;
				} else {
					newState = false;
				}
			} else {
				newState = false;
			}
			if (visible != newState) {
				gotoCurrentTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Only a positive saved position is applied; 0 or none leaves the bar and label where they
	 * are.
	 */
	private void updateProgressFor(final String currentUri) {
		if (this.audioCacheService != null) {
			final int pos = this.audioCacheService.getPosition(currentUri);
			
			if (pos > 0) {
				if (getSeekBar() != null) {
					this.seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				}
			}
		}
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the shown track.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchRgb,
			final int textColor) 
	{
		// -1 means no swatch, so both backgrounds keep their color, but the text color is still
		// applied.
		if (swatchRgb != -1) {
			this.swatchColor = swatchRgb;
			LinearLayout ctrlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (ctrlLayout != null) {
				ctrlLayout.setBackgroundColor(swatchColor);
			}
			ctrlLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (ctrlLayout != null) {
				ctrlLayout.setBackgroundColor(swatchColor);
			}
		}
		// A text color of -1 makes applyColors fall back to the toolbar theme.
		applyColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

}
