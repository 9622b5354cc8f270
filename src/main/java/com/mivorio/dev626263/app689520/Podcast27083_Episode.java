/*
 * Shows one episode of a podcast playlist and drives its playback, download, caching and sharing
 * through two bound services and three local broadcast receivers. onStart resolves the playlist
 * and the shown track index, binds the audio and cache services, and registers the receivers.
 * onStop saves the cache, unbinds, unregisters and drops the status and seek bar views it had
 * looked up. The connection callbacks and the receivers all work on the same shared fields
 * (playlist, trackIndex, audioService, cacheService). Before touching the buttons, seek bar, time
 * labels, status text or menu items, each update checks that the event concerns the shown track,
 * either by index or by the url that getCurrentFile returns. Playback and download requests go out
 * as calls on a bound service or, when no binding exists, as intents sent with startService.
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

public class Podcast27083_Episode extends MivorioActivity {
	
	/**
	 * Private and only read in this class, so it stays true; it gates the download entries of both
	 * the context menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * -1 until onCreate resolves it with AppUtils.getPodcastId.
	 */
	int podcastIndex = -1;
	
	/**
	 * The episode list being shown. onServiceConnected may swap it for the audio service's own
	 * instance, so that current-index reads follow the live player.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen. It stays -1 until showTrack accepts an index
	 * that has an item. It is saved under "Track" and used to pick the url that every broadcast is
	 * matched against.
	 */
	private int trackIndex = -1;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed;
	 * nothing here changes it.
	 */
	private boolean showShareItem = true;
	/**
	 * Play mode passed to startPlayback by the play button and by the Play context entry; onStart
	 * overwrites it from the preferences each time the screen starts.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	
	/**
	 * Set true only once onServiceConnected has a live service reference; cleared on disconnect
	 * and in onStop.
	 */
	private boolean audioServiceBound;
	private boolean cacheBound;
	
	/**
	 * Set just before each bindService call, so a second onStart does not bind again while a
	 * connection is still pending. onStop unbinds when either this flag or the matching bound flag
	 * is set.
	 */
	private boolean audioBindRequested;
	private boolean cacheBindRequested;
	
	/**
	 * Created with the activity, so it posts to the thread that built the activity; used for the
	 * delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	/**
	 * Tint for the controls and labels. It keeps this start value if applyAccentColor finds
	 * neither a swatch text color nor a theme attribute.
	 */
	private int accentColor = 0xdfffffff;
	
	/**
	 * Single instances, so updatePlayPauseButtons can point the buttons container at whichever
	 * action matches the visible button.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Connects this screen to the audio service and decides whose playlist wins. An empty service
	 * takes ours. A service already holding the same list lends us its instance. A different list
	 * replaces the service's only when that one is not preparing, playing or paused.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference that can yield null. In that case the method returns
			// early and the screen stays unbound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			setupSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Player type 2 marks playback owned by this kind of screen. The state receiver
				// ignores broadcasts with any other type, and the else branch below only adopts
				// playlists carrying it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Keep the service's instance so that getCurrentIndex() and the state read
					// here follow the live player rather than a separate copy.
					playlist = servicePlaylist;
				} else {
					// A foreign playlist that is preparing, playing or paused is left alone, so
					// opening this screen does not cut off audio started elsewhere.
					AudioService.PlaybackState currentState = servicePlaylist.state;
					if (currentState != AudioService.PlaybackState.Preparing
							&& currentState != AudioService.PlaybackState.Playing
							&& currentState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// The goto-current-track item depends on the service's playlist, so the menu is
				// rebuilt once that is settled.
				supportInvalidateOptionsMenu();

				// If the shown track is the service's paused item, the time label starts blinking,
				// as a paused broadcast would make it do.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && AudioItem.areSame(currentItem, audioService.getCurrentItem())) {
						startTimeBlink();
					}
				}
			} else {
				// With no playlist of its own, the screen takes the service's playlist only if it
				// is non-empty, was set with player type 2, and belongs to this activity.
				// Belonging means a matching className, or a class name that contains its
				// classNameFragment.
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() > 0 && audioService.playerType == 2) {
					String currentClass = getClass().getName();
					if (currentClass.equals(playlist.className) || currentClass.contains(playlist.classNameFragment)) {
						// The local variable shadows the field, so the qualified name is needed to
						// store the adopted playlist; showTrack then renders the service's current
						// index.
						Podcast27083_Episode.this.playlist = playlist;
						showTrack(Podcast27083_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
			audioService = null;
		}		
	};
	
	/**
	 * Connects to the cache service that keeps download state and saved positions per url, then
	 * refreshes status, position and menu items for the shown track.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// Selects "audio_cache.dat" as the current cache file and starts the
				// merge-and-delete with this podcast's own cache file. onStart repeats the same
				// pair when the binding is already live.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.startMergeAndDelete("Podcast27083_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.url);
						// The saved position is restored only when the audio service is not on
						// this exact track. Otherwise setupSeekBar shows the live position. For
						// example, with the service on track 2 of the same list and track 4 on
						// screen, track 4's saved position is shown.
						if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentIndex != trackIndex)) {
							restoreSeekProgress(item.url);
						}
					}
					updateMenuItems();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27083_activity_title);
	}

	/**
	 * STOPPED and READY show an empty status line, and every other state shows its label. The view
	 * is looked up again when needed because onStop clears statusView.
	 */
	private void setStatusState(CacheItem.CacheStatus state) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (state != CacheItem.CacheStatus.STOPPED && state != CacheItem.CacheStatus.READY) {
				statusView.setText(state.getLabel(this));
			} else {
				statusView.setText("");
			}
		}
	}
	
	/**
	 * Shows free text (buffering, download progress, errors) in the same status line that
	 * setStatusState writes.
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}
	
	/**
	 * Looked up lazily; the null check lets the call happen before or after the controls are
	 * inflated without failing.
	 */
	private void setTotalTimeText(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. The buttons container is given the listener of the
	 * visible one, so a tap anywhere on it does what the shown button would do.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Starts playback of the shown track in the mode read from the preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View view) {
			startPlayback(playerType);

			getActivityTitleForAnalytics();
	    }
	}

	/**
	 * Pauses only when the service is on the shown track; pausePlayback does that check.
	 */
	final class PauseClickListener implements View.OnClickListener {
	    @Override
	    public void onClick(View view) {
			pausePlayback();
	    }
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * A color of -1 means no swatch color was found, so the two header backgrounds keep their
	 * layout colors; the text color is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(textColor);
	}

	/**
	 * With -1, the color comes from the theme's toolbar_theme attribute. If that attribute
	 * resolves to 0, accentColor keeps its previous value, 0xdfffffff on first use. Any other
	 * value is used as given. The result tints both buttons and the five text labels.
	 */
	private void applyAccentColor(int textColor) {
		if (textColor == -1) {
			int textTheme = ThemeAttributes.getAttrValue(this, R.attr.toolbar_theme);
			if (textTheme != 0) {
				textColor = ThemeAttributes.toColor(ThemeAttributes.resolveReference(this, textTheme));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		
		// These lookups use fresh locals, so the button fields are neither read nor changed here.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeLabel = (TextView) findViewById(R.id.time_current);
		if (timeLabel != null) {
			timeLabel.setTextColor(accentColor);
		}
		timeLabel = (TextView) findViewById(R.id.status_text);
		if (timeLabel != null) {
			timeLabel.setTextColor(accentColor);
		}
		timeLabel = (TextView) findViewById(R.id.time_total);
		if (timeLabel != null) {
			timeLabel.setTextColor(accentColor);
		}
		
		timeLabel = (TextView) findViewById(R.id.track_text);
		if (timeLabel != null) {
			timeLabel.setTextColor(accentColor);
		}
		timeLabel = (TextView) findViewById(R.id.date_text);
		if (timeLabel != null) {
			timeLabel.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void setContentView() {
		// The episode layout must hold the music_controls stub and the ids looked up below.
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All three receivers register with this in-process broadcast manager in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast27083_activity_title);
		
		// The controls come from a stub. With NO_ID the inflated root keeps the id from its own
		// layout instead of taking the stub's.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
        	controls.setLayoutResource(R.layout.episode_controls);
        	controls.setInflatedId(ViewStub.NO_ID);
        	View view = controls.inflate();
        	if (view == null) {
        		controls.setVisibility(View.GONE);
        	}
        }
		
		// The play button, pause button and container each open the context menu on long press,
		// which offers the download, stream, stop, rewind and delete actions.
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

		// Resolved once per instance from the podcast's class name; used when building the
		// analytics text in showTrack.
		if (podcastIndex == -1) {
			podcastIndex = AppUtils.getPodcastId(this, "com.mivorio.dev626263.app689520.Podcast27083");			
		}

		// Restores the index saved under "Track". The episode itself is rendered in onStart, which
		// prefers a held index over the intent's.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// TRACK_INDEX defaults to -1. The playlist comes from the playlist manager, not
				// from the intent.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27083_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		// The inline ad goes into contentAdLayout; onDelayedAdLoad loads it again into the same
		// layout.
		ActivityHelper.loadInlineAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Passing -1 takes the accent from the theme until a toolbar swatch arrives in
		// onToolbarSwatchReady.
		applyAccentColor(-1);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// trackIndex is saved even when -1, so the key is always present on restore.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls in onStart see the new intent. The current
		// playlist is kept when the manager has none. An index of -1 leaves the shown episode
		// unchanged.
		if (intent != null) {
			int trackIndex;
			setIntent(intent);
			Playlist playlist = Podcast27083_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

/**
 * Reacts to the audio service's state, position, track and error broadcasts. State changes update
 * the screen only when they concern the shown track of this screen's own playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATE");
			int player = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.mivorio.dev626263.app689520.extra.CURRENT_ITEM");
			
			// Any mismatch resets the seek bar, shows the play button and stops blinking: another
			// player type, no playlist or item, a current index that differs from the shown one,
			// or a different item. For example, viewing track 3 while track 1 plays turns track
			// 1's state broadcasts into a reset on track 3's screen.
			if (player != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !AudioItem.areSame(item, playlist.getCurrentItem())) {
				resetSeekBar();
				updatePlayPauseButtons(false);
				stopTimeBlink();
			} else {
				// valueOf needs the STATE extra to be an exact constant name; a missing or unknown
				// name throws.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
				
				if (newState == AudioService.PlaybackState.Playing) {
					setupSeekBar();
					stopTimeBlink();
					String itemPath = getCurrentFile();
					final CacheItem.CacheStatus mappedStatus = CacheItem.CacheStatus.PLAYING;
					// The cache's own status for the url wins over PLAYING; PLAYING is only the
					// fallback when the cache reports NONE or is unbound.
					CacheItem.CacheStatus itemStatus = resolveCacheState(itemPath, mappedStatus);
					setStatusState(itemStatus);
				} else if (newState == AudioService.PlaybackState.Paused) {
					startTimeBlink();
					setStatusState(CacheItem.CacheStatus.PAUSED);
				} else if (newState == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopTimeBlink();
					String itemPath = getCurrentFile();
					final CacheItem.CacheStatus mappedStatus = CacheItem.CacheStatus.STOPPED;
					CacheItem.CacheStatus itemStatus = resolveCacheState(itemPath, mappedStatus);
					setStatusState(itemStatus);
				} else if (newState == AudioService.PlaybackState.Preparing) {
					stopTimeBlink();
					if (playlist != null) {
						// Display "Buffering..." if we are not using the cache service or the file is not known to the cache service
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(audioItem.url))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				// On Playing, the goto-current-track item is re-evaluated as well.
				AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
				if (currentState == AudioService.PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			}
		} else if ("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED".equals(action)) {
			String path = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILE");
			// Positions are applied only for the shown file's url. Each one is also written to the
			// cache so a later visit to this episode can restore it.
			if (isCurrentFile(path)) {
				int progress = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.SEEK_POSITION", 0);
				// getSeekBar performs the lazy lookup; after it returns non-null the field is set
				// and used directly.
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
				if (cacheService != null) {
					cacheService.setPosition(path, progress);
				}
			}
		} else if ("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// The now-playing text is not shown on this screen.
		} else if ("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED".equals(action)) {
			// The index defaults to -1. The screen follows the player to a new track only while
			// its playlist is the one the service holds.
			int trackIndex = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", -1);
			
			// A track change in this playlist is re-rendered only when the index differs from the
			// one on screen.
			if (trackIndex != Podcast27083_Episode.this.trackIndex && isPlaylistActive()) {
				showTrack(trackIndex);
			}
		} else if ("com.mivorio.dev626263.app689520.broadcast.ERROR".equals(action)) {
			// Playback errors are shown only while the audio service is bound.
			if (audioService != null) {
				setStatusState(CacheItem.CacheStatus.ERROR);
			}
		}
	}

}

/**
 * Reacts to the cache service's broadcasts. Apart from LOADED, each action is matched to the shown
 * episode by its FROM_URI or FILE url before changing status, progress or menu items.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
			// A cache load for either of the two file names selected in the connection callback
			// can change whether the shown file counts as downloaded.
			if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast27083_cache.dat"))) {
				updateMenuItems();
			}
		} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
				updateMenuItems();
			}
		} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
				hideDownloadProgress();
				updateMenuItems();
				setStatusState(CacheItem.CacheStatus.DOWNLOADED);
				
				if (url != null && cacheService != null && playlist != null) {
					// Without a bound player holding this file, -1 selects a status-only update, so
					// the position already saved for the file is kept.
					int seekPosition = audioService != null && audioService.getCurrentItem() != null
							&& url.equals(audioService.getCurrentItem().url) ? audioService.getCurrentPosition() : -1;
					// Non-negative positions come from the service's current position; for
					// example, 93000 is stored together with the DOWNLOADED state.
					if (seekPosition != -1) {
						cacheService.setPositionAndState(url, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
					} else {
						cacheService.setState(url, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
		} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
				setStatusMessage(context.getString(R.string.status_deleted));
				if (handler != null) {
					// Restore the regular status text after 4.5 seconds
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// After the delay, status is rebuilt in this order: playing, paused,
							// then the cache's status for the shown file. Without an audio
							// service, only the cache status is used. The menu is refreshed either
							// way.
							if (audioService != null) {
								if (audioService.isPlaying()) {
									setStatusState(CacheItem.CacheStatus.PLAYING);
								} else if (audioService.isPaused()) {
									setStatusState(CacheItem.CacheStatus.PAUSED);
								} else if (cacheService != null) {
									setStatusState(cacheService.getStatus(getCurrentFile()));
								}
							} else if (cacheService != null) {
								setStatusState(cacheService.getStatus(getCurrentFile()));
							}
							updateMenuItems();
						}
					}, 4500);
				}
				// The toast appears at once, while the deleted text stays in the status line until
				// the delayed restore.
				Toast.makeText(Podcast27083_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
				setStatusState(CacheItem.CacheStatus.CANCELLED);
				updateMenuItems();
			}
		} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
				String errMsg = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
				if (errMsg != null && errMsg.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errMsg));
				} else {
					setStatusState(CacheItem.CacheStatus.ERROR);
				}
				
				updateMenuItems();
			}
		} else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILE");
			if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
				String itemState = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATUS");
				if (itemState != null) {
					// The STATUS extra must be an exact CacheStatus constant name, or valueOf
					// throws.
					CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(itemState);
					setStatusState(status);
					updateMenuItems();
				}
			}
		}
	}
}

/**
 * Turns download progress, cancel and error broadcasts for the shown file's url into status text,
 * progress bar updates and menu refreshes.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
				long progress = intent.getLongExtra("com.mivorio.dev626263.app689520.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.mivorio.dev626263.app689520.extra.TOTAL_BYTES", 0L);
				
				// A known total gives "x of y" text and a progress bar in kilobytes. An unknown
				// total of 0 or less gives byte-count text only and leaves the bar as it is.
				if (totalBytes > 0) {
					String progressText = TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusMessage(progressText);
					
					// updateDownloadProgress hides the bar once progress reaches the total.
					updateDownloadProgress(TimeFormatter.toKb(progress), TimeFormatter.toKb(totalBytes));
				} else {
					String progressText = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
					setStatusMessage(progressText);
				}
				updateMenuItems();
			}
		} else if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
				setStatusState(CacheItem.CacheStatus.CANCELLED);
				
				// A cancelled or failed download always hides the progress bar and re-evaluates
				// the download menu items.
				hideDownloadProgress();
				updateMenuItems();
			}
		} else if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR".equals(action)) {
			String url = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
			if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
				String errMsg = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
				if (errMsg != null && errMsg.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errMsg));
				} else {
					setStatusState(CacheItem.CacheStatus.ERROR);
				}
				
				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}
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
	public void onStart() {
		super.onStart();

		// The manager's current playlist is taken only when none is held, so a playlist adopted
		// from the service survives a restart.
		if (playlist == null) {
			playlist = Podcast27083_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int trackIndex;
			// A held index (restored or shown earlier) wins over the intent's TRACK_INDEX.
			// showTrack is called again so the status, position and menu are refreshed after the
			// stop.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// Read on each start, so a mode changed on the preferences screen applies when the user
		// comes back.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
 
		// Binding is asynchronous, so onServiceConnected performs the playlist hand-over later;
		// audioBindRequested stops a second bind in the meantime.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;

			// The bind intent carries player type 2; BIND_AUTO_CREATE creates the service if it is
			// not running.
			Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startMergeAndDelete("Podcast27083_cache.dat");
		}
		
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and clears all three, so each start registers once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.ERROR");
			// Intents without categories still match a filter that lists CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// setupSeekBar does nothing until audioService is set; onServiceConnected calls it again
		// once the binding arrives.
		setupSeekBar();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The cache is saved before unbinding, while cacheService still refers to the bound
		// instance.
		AudioCacheService.saveCacheIfNeeded(this, cacheService);
		
		// Both flags are checked, so a bind still pending from onStart or startPlayerService is
		// released too; all state is reset so the next onStart binds afresh.
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the lazy lookups fetch the views again after a restart.
		statusView = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Prefers the cache's own status for the file over the given fallback status
	private CacheItem.CacheStatus resolveCacheState(String itemPath, CacheItem.CacheStatus mappedStatus) {
		CacheItem.CacheStatus itemStatus;
		if (cacheService != null) {
			itemStatus = cacheService.getStatus(itemPath);
		} else {
			itemStatus = CacheItem.CacheStatus.NONE;
		}
		if (itemStatus != CacheItem.CacheStatus.NONE) {
			return itemStatus;
		}
		return mappedStatus;
	}

	/*
	 * Updates the playback controls and the status text from the current
	 * AudioService state.
	 */
	private void syncWithService() {
		// Reads the state straight from the service, with the same handling as the state receiver,
		// so the controls are right without waiting for a broadcast; showTrack calls it last.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			
			AudioService.PlaybackState audioState = audioService.getState();
			
			if (audioState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopTimeBlink();
				
				String itemPath = getCurrentFile();
				final CacheItem.CacheStatus mappedStatus = CacheItem.CacheStatus.PLAYING;
				CacheItem.CacheStatus itemStatus = resolveCacheState(itemPath, mappedStatus);
				setStatusState(itemStatus);
			} else if (audioState == AudioService.PlaybackState.Paused) {
				startTimeBlink();
				setStatusState(CacheItem.CacheStatus.PAUSED);
			} else if (audioState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				String itemPath = getCurrentFile();
				final CacheItem.CacheStatus mappedStatus = CacheItem.CacheStatus.STOPPED;
				CacheItem.CacheStatus itemStatus = resolveCacheState(itemPath, mappedStatus);
				setStatusState(itemStatus);
			} else if (audioState == AudioService.PlaybackState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					// Display "Buffering..." if we are not using the cache service or the file is not known to the cache service
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(audioItem.url))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Looks the seek bar up only when the field is null; onStop clears it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The view is always looked up again. The live branch needs the service prepared and on this
	 * playlist at the shown index. It takes the maximum and position from the player and, while
	 * playing, schedules progressUpdater one second later. Otherwise the cache's saved position is
	 * shown.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			// The service's own currentIndex is compared, not the playlist's, so a list that
			// merely matches the service's is not enough.
			boolean isCurrentTrack = samePlaylist && audioService.currentIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getCurrentPosition();
				String progressText;
				// Zero or negative positions show "0:00"; for example, 65000 is formatted by
				// TimeFormatter.
				if (progress > 0) {
					seekBar.setProgress(progress);
					progressText = TimeFormatter.formatTime(progress);
				} else {
					seekBar.setProgress(0);
					progressText = "0:00";
				}
				setCurrentTimeText(progressText);
				
				int total = audioService.getDuration();
				progressText = total > 0 ? TimeFormatter.formatTime(total) : "0:00";
				setTotalTimeText(progressText);
				
				if (audioService.isPlaying()) {
					// Posted on the seek bar; progressUpdater posts itself again every second for
					// as long as the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int progress = cacheService.getPosition(item.url);
					String progressText;
					if (progress > 0) {
						seekBar.setProgress(progress);
						progressText = TimeFormatter.formatTime(progress);
					} else {
						seekBar.setProgress(0);
						progressText = "0:00";
					}
					setCurrentTimeText(progressText);
				} else {
					seekBar.setProgress(0);
				}
			}
			
			// A user drag seeks the player only when the service is on the shown track. The label
			// and the cached position are updated either way, so a later play starts from the
			// dragged point through getSeekProgress.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {

						boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = samePlaylist && audioService.currentIndex == trackIndex;
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						// Also update the cache service
						if (cacheService != null) {
							cacheService.setPosition(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
			});
			
			// The pause button shows only while the service is playing this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	
	/**
	 * Zeroes the bar and label without changing the seek bar's maximum or the cached position.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Returns the shown item's url, or an empty string when there is no playlist or item. Callers
	 * reject empty urls before comparing, so an empty result matches no broadcast.
	 */
	private String getCurrentFile() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.url : "";
	}
	
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
	}
	
	/**
	 * Runs while the service is playing or paused, but moves the bar only for the shown track. It
	 * posts itself again only while playing, so after a pause it ends after one more tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = samePlaylist && audioService.currentIndex == trackIndex;
				if (isCurrentTrack) {
					int progress = audioService.getCurrentPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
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
	
	/**
	 * An index with no item is ignored and trackIndex keeps its old value. Otherwise the index
	 * becomes the shown track and every label, the status, the progress, the menu items and the
	 * service state are refreshed for it.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;

				String date = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parsed date becomes relative text abbreviated to minutes or more, so a
                    // post from three days ago shows as a short "3 days ago" form; unparseable
                    // text is shown as stored.
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

				// artist stays empty, so the artist heading, line and text are hidden for each
				// episode.
				String artist = "";
				
				TextView view = (TextView)findViewById(R.id.title_text);
				if (view != null) {
					view.setText(title);
				}
				view = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// One-based position: trackIndex 0 in a 12-item playlist is shown as 1 of 12.
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(trackText);
						view.setVisibility(View.VISIBLE);
					}
				} else if (view != null) {
					view.setVisibility(View.GONE);
				}
				view = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (view != null) {
						view.setText(date);
						view.setVisibility(View.VISIBLE);
					}
				} else if (view != null) {
					view.setVisibility(View.GONE);
				}
				view = (TextView)findViewById(R.id.description_text);
				if (view != null) {
					view.setText(description == null ? getString(R.string.no_description) : description);
				}
				
				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				updateStatusFor(item.url);

				// The progress bar stays only while the cache reports DOWNLOADING for this url.
				if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreSeekProgress(item.url);
				
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						// The duration is scaled by 1000 for the seek bar's maximum; for example,
						// 90 gives a maximum of 90000.
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateMenuItems();
				// Runs last, so the service's live state overrides the cache status set earlier in
				// this method.
				syncWithService();
				
				getActivityTitleForAnalytics();
				StringBuilder sb = new StringBuilder();
				sb.append("Podcast (").append(AppUtils.getPodcastTitle(this, podcastIndex)).append(")");
			}
		}
	}
	
	/**
	 * True when the audio service is bound and holds this screen's playlist, whatever track it is
	 * on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Uses the playlist's own current index; once the service's instance is adopted, this follows
	 * the player.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	private void updateStatusFor(String file) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(file);
			setStatusState(status);
		}
	}
	
	/**
	 * Needs the bound service on this playlist, with its currentIndex equal to the shown index.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}
	
	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String file) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(file);
		}
		
		return status;
	}
	
	/**
	 * True for states such as NONE, CANCELLED or ERROR. False while QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING, and always false without a bound cache service.
	 */
	private boolean isDownloadable(String file) {
		if (cacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus status = cacheService.getStatus(file);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}
	
	/**
	 * Both states allow a cancel in the context menu and the options menu preparation.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (cacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus status = cacheService.getStatus(file);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	private boolean isDownloading(String file) {
		if (cacheService == null) {
			return false;
		}
		
		CacheItem.CacheStatus status = cacheService.getStatus(file);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Acts only when the service is on the shown track. PAUSED is written to the cache first, then
	 * the PAUSE action is sent as a start command.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			startService(new Intent("com.mivorio.dev626263.app689520.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Only positive saved positions are applied; a position of 0 leaves the bar and label as they
	 * are.
	 */
	private void restoreSeekProgress(String file) {
		if (cacheService != null) {
			int cachedProgress = cacheService.getPosition(file);
			if (cachedProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(cachedProgress);
				setCurrentTimeText(TimeFormatter.formatTime(cachedProgress));
			}
		}
	}
	
	/**
	 * The label is made visible again, so stopping during an invisible phase does not leave it
	 * hidden. Nothing happens before timeCurrentView has been looked up.
	 */
	private void stopTimeBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Flipped on each blinker tick, so the label alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
 			if (timeCurrentView != null) {
				// Toggle the current time view on every tick
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
	/**
	 * Playback needs trackIndex to be a valid index, which becomes the current one. Asset files play
	 * directly. Cached files play from the cache. Uncached downloadable files stream in STREAM
	 * mode and are otherwise downloaded. A remote item that is a live stream or not downloadable
	 * gets no action here.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist's current index is set before the hand-over, so the service and the
			// state receiver agree on which track is current.
			playlist.setCurrentIndex(trackIndex);
			if (audioService != null) {
				// The service gets the playlist and player type 2 before any PLAY intent is sent,
				// so its broadcasts pass the receiver's checks.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isAsset()) {
					Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar's position, 0 without a bar. It is also
					// stored as the url's cached position.
					int seekPos = getSeekProgress();
					intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPos);
					if (cacheService != null) {
						cacheService.setPosition(item.url, seekPos);
					}
					setStatusState(CacheItem.CacheStatus.PLAYING);
					startPlayerService(intent);
				} else if (!item.source.isLive() && item.isDownloadable()) {
					// Send intent to Cache service
					if (cacheService != null) {
						if (cacheService.isDownloaded(item.url)) {
							Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekProgress();
							intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPos);
							cacheService.setPosition(item.url, seekPos);
							
							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

							// A cached file still shows STREAMING when the service is already
							// streaming this same url.
							if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCurrentStreaming()) {
								status = CacheItem.CacheStatus.STREAMING;
							}
							
							setStatusState(status);
							startPlayerService(intent);
						} else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
							int seekPos = getSeekProgress();
							intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPos);
							cacheService.setPosition(item.url, seekPos);
							CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;

							// An uncached stream shows PLAYING instead when the service is already
							// playing this url from the cache.
							if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isFromCache()) {
								status = CacheItem.CacheStatus.PLAYING;
							}
							
							setStatusState(status);
							startPlayerService(intent);
						} else if (isDownloadable(item.url)) {
							String path = item.url;
							if (path != null && path.length() > 0) {
								if (CacheSettings.isCacheEnabled()) {
									cacheService.setPosition(item.url, getSeekProgress());
									if (!cacheService.startDownload(path, false, true,
											Podcast27083.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Reads the view position even when it came from a saved cache value rather than the player.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * The PLAY intent is delivered as a start command. If not yet bound, the same intent binds,
	 * and onServiceConnected later sets up the seek bar; if bound, the seek bar is set up now.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	/**
	 * Visible only with a bound service, a shown index, the service's playlist, and a shown track
	 * that is not the current one. The menu is invalidated only when visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean isVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (wasVisible != isVisible) {
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Skips ids already in the menu, so a repeated add in one build does not duplicate an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textId) {
		MenuItem foundItem = menu.findItem(id);
		if (foundItem == null) {
			menu.add(0, id, 0, textId);
		}
	}

	/**
	 * Builds the long-press menu from the shown item's cache and playback state. Entries are added
	 * only while the cache service is bound and a playlist is held. Ids 11 to 19 are handled in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			
			// Download, cancel, stream, pause and stop entries are offered only for a downloadable
			// item that is not yet downloaded.
			if (item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentFile())) {
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				CacheItem.CacheStatus currentStatus = getCacheStatus(getCurrentFile());
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				boolean isStreamable = currentStatus != CacheItem.CacheStatus.STREAMING && 
						currentStatus != CacheItem.CacheStatus.DOWNLOADING && 
						currentStatus != CacheItem.CacheStatus.DOWNLOADED &&
						currentStatus != CacheItem.CacheStatus.PLAYING &&
						currentStatus != CacheItem.CacheStatus.PAUSED;
				if (isStreamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// Without a service isPlayingCurrentTrack is false, so the condition
				// short-circuits and Play is added without touching audioService.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind needs a seek bar position above 0; the field is read directly, so a cleared
			// view skips the entry.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code keeps this pending intent separate from earlier ones.
					int pendingIntentId = RequestCodes.next();
					PendingIntent playIntent = Podcast27083.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentId);
					if (cacheService != null) {
						cacheService.startDownload(getCurrentFile(), false, true, playIntent);
					} else {
						// Without a binding the download goes to the cache service as a start
						// command, with the same autoplay pending intent.
						Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:
			// Download
			if (cacheService != null) {
				cacheService.requestDownload(getCurrentFile(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 13:
			// Cancel Download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		case 14:
			// Stream
			startPlayback(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			break;
		case 15:
			// Play
			startPlayback(playerType);
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;
		case 17:
			// Stop
			if (isPlaylistActive()) {
				startService(new Intent("com.mivorio.dev626263.app689520.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		case 18:
			// Rewind
			if (isPlaylistActive()) {
				// Seeks the service to 0 and zeroes the cached position of the playlist's current
				// item, which is the one playing. The screen's bar is reset only when that item is
				// the shown track.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem playingItem = playlist.getCurrentItem();
					if (playingItem != null) {
						cacheService.setPosition(playingItem.url, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		case 19:
			// Delete
			if (cacheService != null) {
				cacheService.deleteCached(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
        }
		
		return true;
	}

	/**
	 * References to the four items are kept so updateMenuItems can change their visibility between
	 * menu builds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// With the flag set, share is pinned to the toolbar with the share icon; otherwise it is
		// removed.
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
	    
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shown when the service holds this playlist and its current index is set and differs from
		// the shown one; hidden without a playlist or a service.
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isSamePlaylist && playTrackIndex != -1 && playTrackIndex != trackIndex);
			}
		}
		
		// The download, cancel and delete items need downloads enabled, a bound cache and a
		// playlist; otherwise all three are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(currentFile);
			
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(currentFile));
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFile()));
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

	/**
	 * Recomputes the three download items and invalidates the menu only when a visibility actually
	 * changed, so frequent progress broadcasts do not rebuild it each time. Here cancel needs
	 * DOWNLOADING; onPrepareOptionsMenu also accepts QUEUED.
	 */
	private void updateMenuItems() {
		boolean refreshMenuNeeded = false;
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(currentFile);
			
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = isDownloadable && isDownloadable(currentFile);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					refreshMenuNeeded = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = isDownloadable && isDownloading(currentFile);

				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					refreshMenuNeeded = true;
				}
			}
			
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible(); 
				boolean isVisible = item != null && item.isDownloadable() && cacheService.isDownloaded(getCurrentFile());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					refreshMenuNeeded = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshMenuNeeded = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshMenuNeeded = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshMenuNeeded = true;
			}
		}
		
		if (refreshMenuNeeded) {
			this.supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * The bar hides once progress reaches total; for example, 500 of 2000 KB is visible and 2000
	 * of 2000 hides it.
	 */
	private void updateDownloadProgress(int progress, int total) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Hides the bar without resetting its progress or maximum.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String msg;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				int currentTrackId;
				// Jumps to the playlist's current index; without a playlist or with index -1, a
				// toast explains which of the two applies.
				if (playlist != null && (currentTrackId = playlist.getCurrentIndex()) != -1) {
					showTrack(currentTrackId);
				} else {
					int errorMessageId = playlist != null ? R.string.no_current_track : R.string.error_no_playlist;
					msg = getString(errorMessageId);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem playingItem = playlist.getCurrentItem();
						if (playingItem != null) {
							cacheService.setPosition(playingItem.url, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			case R.id.preferences:
				intent = new Intent(Podcast27083_Episode.this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev626263.app689520.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCached(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				break;
			case R.id.download:
				if (cacheService != null) {
					cacheService.requestDownload(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			case R.id.share:
				// With a playlist, the shared text is the episode title plus optional details in
				// parentheses, followed by the url. Artist, album and date are joined with commas.
				// For example, title T with artist A and album B gives "T (A, B) url", and title T
				// with only a date gives "T (date) url". An unparseable date is left out.
				String listeningTo = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					
					if (currentItem != null) {
						String episodeTitle = currentItem.title;
						String artist = currentItem.author;
						String album = currentItem.album;
						String pubDate = currentItem.date;
				        boolean hasArtist = artist != null && artist.length() > 0;
				        boolean hasAlbum = album != null && album.length() > 0;
				        boolean hasPublicationDate = pubDate != null && pubDate.length() > 0;
				        
				        if (hasArtist || hasAlbum || hasPublicationDate) {
					        episodeTitle += " (";
				        	if (hasArtist) {
					        	episodeTitle += artist;
					        	if (hasAlbum) {
					        		episodeTitle += ", " + album;
					        	}
					        	if (hasPublicationDate) {
							        Date date = DateParser.parse(pubDate);
							        if (date != null) {
							        	episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
							        			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							        }
					        	}
				        	} else if (hasAlbum) {
					        	episodeTitle += album;
					        	if (hasPublicationDate) {
							        Date date = DateParser.parse(pubDate);
							        if (date != null) {
							        	episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
							        			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							        }
					        	}
				        	} else if (hasPublicationDate) {
						        Date date = DateParser.parse(pubDate);
						        if (date != null) {
						        	episodeTitle += DateUtils.formatDateTime(this, date.getTime(),
						        			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						        }
				        	}
				        	episodeTitle += ")";	
				        }
				        
				        listeningTo = episodeTitle + " " + currentItem.url;
					}
					// With a playlist but no item at trackIndex, listeningTo is still empty and
					// replaces the activity title.
					title = listeningTo;
				}
				intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    // The listening_to format string wraps the built text in a plain text send intent,
			    // which the platform offers to any app that accepts it.
			    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			    startActivity(intent);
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
	public void onDelayedAdLoad() {
		// Reloads the inline ad into the same layout used in onCreate.
		super.onDelayedAdLoad();
		ActivityHelper.loadInlineAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
