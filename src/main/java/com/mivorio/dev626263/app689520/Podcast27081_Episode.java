/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays and a cache service that downloads,
 * stores positions and reports status. onStart binds both services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them. The shown track
 * is held in m_CurrentTrackIndex, and showTrack is the single place that changes it. Playback
 * commands go out as intents through startService, while state comes back as broadcasts that
 * update the seek bar, the status text, the play/pause buttons and the visibility of menu items.
 * Most service calls are guarded because either service may still be unbound.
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

import com.mivorio.dev626263.app689520.AudioService.PlaybackState;
import com.mivorio.dev626263.app689520.CacheItem.CacheStatus;

public class Podcast27081_Episode extends MivorioActivity  {

	/**
	 * Static switch checked before any download action appears in the options menu or the remote
	 * branch of the context menu; when false the download, cancel and delete items are hidden in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;


  	/**
  	 * Name of the per-playlist cache file that the cache service merges into its main file on
  	 * connect; the LOADED broadcast is also matched against it.
  	 */
  	private static final String PLAYLIST_CACHE_FILENAME = "Podcast27081_cache.dat";
	/**
	 * Stays -1 until onCreate looks the id up, so the lookup runs at most once per instance.
	 */
	int podcastId = -1;

	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new ParentChecker();
	
	protected boolean isDetailActivity() {
		return true;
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

  
  	/**
  	 * Bundle key under which onSaveInstanceState stores the shown track index for onCreate to read
  	 * back.
  	 */
  	private static final String KEY_TRACK_INDEX = "Track";
	private AudioServiceReceiver m_AudioServiceReceiver;
	private FileDownloaderReceiver m_DownloaderReceiver;
	private AudioCacheServiceReceiver m_CacheReceiver;
  	/**
  	 * Set when the cache service connection completes, and cleared on disconnect or in onStop.
  	 */
  	private boolean m_bCacheServiceBound;
 	/**
 	 * Set before bindService so that onStart does not bind twice and onStop unbinds even if the
 	 * connection has not completed yet.
 	 */
 	private boolean m_bCacheBinding;
  	private AudioCacheService m_cacheService;
  	/**
  	 * Flipped on every blink tick to alternate the visibility of the current-time text.
  	 */
  	private boolean m_bStatusBlinkOn;
  	private LocalBroadcastManager m_LocalBroadcastManager;

  	private Playlist m_PlayList;
  	private MenuItem m_menuGoToTrack;
	private MenuItem m_menuDownload;
	private MenuItem m_menuCancelDownload;
	private MenuItem m_menuDelete;
	private ProgressBar themedDownloadProgress;
	private SeekBar m_SeekBar;
	private TextView m_tTimeCurrent;
	private TextView m_tTimeTotal;
	private TextView m_tStatus;
	private ImageButton btnPlay;
	private ImageButton btnPause;
	private View m_viewButtons;
	private boolean m_bAudioServiceConnected;
	/**
	 * Index of the shown track in m_PlayList; -1 means no track has been shown yet.
	 */
	private int m_CurrentTrackIndex = -1;

	private boolean showShareButton = true;
  
	private boolean m_bAudioBinding;
  	private AudioService m_audioService;

  	/**
  	 * Starts as STREAM and is replaced by the user's default play mode in onStart; the play button
  	 * and the PLAY context item pass it to startPlayback.
  	 */
  	private PlayMode m_PlayMode = PlayMode.STREAM;
  	/**
  	 * Bound to the main thread; used to restore the status text 4500 ms after a deletion
  	 * broadcast.
  	 */
  	private final Handler m_Handler = new Handler();

  	/**
  	 * Fallback tint for controls and text; applyColorTheme overwrites it with the toolbar theme
  	 * color or a palette color when one is available.
  	 */
  	private int themedTextColor = 0xDFFFFFFF;
  	private int toolbarSwatchColor;

	/**
	 * Both listeners are kept as fields so setPlaybackControls can swap them on the button area
	 * without allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts playback in the current play mode; the analytics title is computed but its result is
	 * discarded.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public final void onClick(View v) {
			startPlayback(m_PlayMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public final void onClick(View v) {
			pausePlayback();
		}
	}



	/**
	 * Wires up the inflated controls, registers context menus and reads any saved track index; the
	 * playlist and the service bindings are set up later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast27081_activity_title);


		// The controls come from a stub; setInflatedId(NO_ID) keeps the stub's own id off the
		// inflated layout, so later lookups rely on the ids inside episode_controls.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			int layoutId = R.layout.episode_controls;
			controlsStub.setLayoutResource(layoutId);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Play, pause and the button area are registered for context menus, so a long press on any
		// of them opens the play/stream/download menu built in onCreateContextMenu.
		if (btnPlay == null) {
			btnPlay = (ImageButton) findViewById(R.id.play);
		}

		if (btnPlay != null) {
			btnPlay.setOnClickListener(playClickListener);
			registerForContextMenu(btnPlay);
		}

		if (btnPause == null) {
			btnPause = (ImageButton) findViewById(R.id.pause);
		}

		if (btnPause != null) {
			btnPause.setOnClickListener(pauseClickListener);
			registerForContextMenu(btnPause);
		}

		if (m_viewButtons == null) {
			m_viewButtons = findViewById(R.id.buttons);
		}

		if (m_viewButtons != null) {
			registerForContextMenu(m_viewButtons);
		}

		// Looks the id up by the podcast class name; showTrack later uses it to fetch the podcast
		// title.
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this, "com.mivorio.dev626263.app689520.Podcast27081");
		}


		// Restores only the index; the playlist is usually still null here, so onStart is where
		// the restored index is actually shown.
		if (savedInstanceState != null) {
			m_CurrentTrackIndex = savedInstanceState.getInt(KEY_TRACK_INDEX);
			if ((m_PlayList != null) && (m_CurrentTrackIndex != -1)) {
				showTrack(m_CurrentTrackIndex);
			}
		}

		if ((m_PlayList != null) && (m_CurrentTrackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int track_index = intent.getIntExtra("TRACK_INDEX", -1);
				m_PlayList = Podcast27081_PlaylistManager.getCurrentPlaylist();
				showTrack(track_index);
			}
		}

		// The same ad load is repeated in onDelayedAdLoad.
		LinearLayout mainAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		ActivityHelper.loadInlineAd(this, mainAdLayout);

		// Makes the hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyColorTheme to use the toolbar theme's color rather than an explicit one.
		final int defaultColor = -1;
		applyColorTheme(defaultColor);

	}

	/**
	 * Treats -1 as "no explicit color" and then tints the play/pause icons with SRC_IN, which
	 * keeps each icon's shape and replaces its color, and recolors five text views with the same
	 * value. If the toolbar theme attribute resolves to 0, the previous themedTextColor is kept.
	 */
	private void applyColorTheme(int colorTextPrimary) {
		if (colorTextPrimary == -1) {
			// Fall back to the color of the toolbar theme
			int toolbarThemeResId = ThemeAttributes.getAttrValue(this, R.attr.toolbar_theme);
			// A resource id of 0 means the attribute is not set in the theme, so the color is left
			// unchanged.
			if (toolbarThemeResId != 0) {
				themedTextColor = ThemeAttributes.toColor(ThemeAttributes.resolveReference(this, toolbarThemeResId));
			}
		}
		else {
			themedTextColor = colorTextPrimary;
		}
		// The views are looked up again on each call, so this also works after the layout has been
		// re-inflated.
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(themedTextColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(themedTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(themedTextColor);
		}
		txt = (TextView) findViewById(R.id.status_text);
		if (txt != null) {
			txt.setTextColor(themedTextColor);
		}
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(themedTextColor);
		}
		txt = (TextView) findViewById(R.id.track_text);
		if (txt != null) {
			txt.setTextColor(themedTextColor);
		}
		txt = (TextView) findViewById(R.id.date_text);
		if (txt != null) {
			txt.setTextColor(themedTextColor);
		}
	}

	/**
	 * Called with a palette color for the toolbar; -1 for the swatch means none, so the
	 * backgrounds stay as they are but text colors are still applied (a -1 text color again falls
	 * back to the theme).
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// The controls strip and the episode header both take the swatch color so they match the
		// toolbar.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColorTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Inflates the options menu and keeps references to the four items whose visibility is toggled
	 * later by onPrepareOptionsMenu, updateMenuItems and updateGotoTrackItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		m_menuGoToTrack = menu.findItem(R.id.goto_current_track);
		m_menuDownload = menu.findItem(R.id.download);
		m_menuCancelDownload = menu.findItem(R.id.cancel_download);
		m_menuDelete = menu.findItem(R.id.delete);

		// With sharing on, the share item is pinned to the action bar with its own icon; otherwise
		// it is removed from the menu entirely.
		if (showShareButton) {
			MenuItem share_item = menu.findItem(R.id.share);
			if (share_item != null) {
				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (share_item != null) {
		        	share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	share_item.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes visibility each time the menu is prepared. Go-to-track shows only when the audio
	 * service holds this playlist, the playlist has a current index, and that index differs from
	 * the shown track; for example shown 3 and playing 5 makes it visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Without a bound audio service or a playlist the item stays hidden, because the current
		// track cannot be determined.
		if (m_menuGoToTrack != null) {
			if (m_PlayList != null && m_audioService != null) {
				boolean isCurrentPlayList = m_PlayList.isSamePlaylist(m_audioService.getPlaylist());
				int currentIndex = m_PlayList.getCurrentIndex();
				 m_menuGoToTrack.setVisible(isCurrentPlayList && currentIndex != -1 && currentIndex != m_CurrentTrackIndex);
			}
			else {
				 m_menuGoToTrack.setVisible(false);
			}
		}
		
		// Download items need the global switch, a bound cache service and a playlist; otherwise
		// all three are hidden.
		if (downloadsEnabled && (m_cacheService != null) && (m_PlayList != null)) {
			String filename = getCurrentSource();
			
			AudioItem audioItem = m_PlayList.getItem(m_CurrentTrackIndex);
			// Downloadable means the item supports download and is not already in the cache;
			// download and cancel both require it.
			boolean isDownloadable = (audioItem != null) && audioItem.isDownloadable() && !m_cacheService.isDownloaded(filename);
			
			if (m_menuDownload != null) {
				m_menuDownload.setVisible(isDownloadable && canDownload(filename));
			}
			
			if (m_menuCancelDownload != null) {
				m_menuCancelDownload.setVisible(isDownloadable && isQueuedOrDownloading(filename));
			}
			
			// Delete is shown only for a downloadable item that is already cached, which is the
			// opposite of the cache condition above.
			if (m_menuDelete != null) {
				m_menuDelete.setVisible(audioItem != null && audioItem.isDownloadable() && m_cacheService.isDownloaded(getCurrentSource()));
			}
				
		} else {
			
			if (m_menuDownload != null) {
				m_menuDownload.setVisible(false);
			}

			if (m_menuCancelDownload != null) {
				m_menuCancelDownload.setVisible(false);
			}
			
			if (m_menuDelete != null) {
				m_menuDelete.setVisible(false);
			}
			
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Dispatches toolbar menu actions; every case it handles returns true and anything else goes
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.goto_current_track:
			if (m_PlayList != null) {
				int currentIndex = m_PlayList.getCurrentIndex();
				if (currentIndex == -1) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else {
					showTrack(currentIndex);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		// Builds plain-text share content from the shown item and sends it with ACTION_SEND
		// through the system chooser path.
		case R.id.share:
			{
				String s = "";
				String trackName = "";
				String artistName = "";
				String albumName = "";
				String publishedDate = "";
				String url = "";

				// The activity title is the fallback text, but it is replaced with an empty string
				// as soon as a playlist exists, even if the item lookup then fails.
				s = getTitle().toString();
				if (m_PlayList != null) {
					s = "";
					AudioItem audioItem = m_PlayList.getItem(m_CurrentTrackIndex);
					if (audioItem != null) {
						trackName = audioItem.title;
						artistName = audioItem.author;
						albumName = audioItem.album;
						publishedDate = audioItem.date;
						url = audioItem.url;

						boolean bHasArtist = (artistName != null) && (artistName.length() > 0);
						boolean bHasAlbum = (albumName != null) && (albumName.length() > 0);
						boolean bHasPublishedDate = (publishedDate != null) && (publishedDate.length() > 0);

						// Only non-empty artist, album and date fields are joined inside
						// parentheses. For example, title "Ep 5", author "Ann", album "Show" and
						// no date give "Ep 5 (Ann, Show)". A date that DateParser cannot parse is
						// dropped, and with only an unparsable date present the result ends in "
						// ()".
						s = trackName;
						// The first present field opens the list without a leading comma, and each
						// later field is prefixed with ", ".
						if (bHasArtist || bHasAlbum || bHasPublishedDate) {
							s = trackName + " (";
							if (bHasArtist) {
								s += artistName;
								if (bHasAlbum) {
									s += ", " + albumName;
								}
								if (bHasPublishedDate) {
									Date dateObj = DateParser.parse(publishedDate);
									if (dateObj != null) {
										s += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (bHasAlbum) {
								s += albumName;
								if (bHasPublishedDate) {
									Date dateObj = DateParser.parse(publishedDate);
									if (dateObj != null) {
										s += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (bHasPublishedDate) {
								Date dateObj = DateParser.parse(publishedDate);
								if (dateObj != null) {
									s += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							s += ")";
						}
						// The item URL is always appended after a space, even when no details were
						// added.
						s += " ";
						s += url;

					}
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// Wraps the composed text in the listening_to string resource before sending.
				s = getString(R.string.listening_to, s);
				shareIntent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(shareIntent);
			}
			return true;

		// With a bound cache service the download is requested directly; otherwise an intent
		// starts the cache service with the URL and autoplay off, so the request still works
		// before the binding completes.
		case R.id.download:
			if (m_cacheService != null) {
				m_cacheService.requestDownload(getCurrentSource(), false);
			}
			else {
				// The cache service reads the source URL from FROM_URI and whether to play after
				// downloading from AUTOPLAY.
				Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentSource());
				intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
			
		// Cancel only acts through a bound cache service; with none bound the tap is consumed and
		// nothing happens.
		case R.id.cancel_download:
			if (m_cacheService != null) {
				m_cacheService.cancelDownload(getCurrentSource());
			}
			return true;
			
		case R.id.delete:
			if (m_cacheService != null) {
				m_cacheService.deleteCached(getCurrentSource());
			}
			else {
				Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentSource());
				startService(intent);
			}
			return true;
			
		// Rewinds only if the audio service holds this playlist; the saved position is reset for
		// the playlist's current item, which may differ from the shown one.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				// This call needs m_audioService to be set; isPlaylistPlaying returning true
				// already guarantees that.
				m_audioService.seekTo(0);
				if (m_cacheService != null) {
					if (m_PlayList != null) {
						AudioItem audioItem = m_PlayList.getCurrentItem();
						if (audioItem != null) {
							m_cacheService.setPosition(audioItem.url, 0);
						}
					}
				}
				// The seek bar and time are reset only when the shown track is the one in the
				// service, so a different shown episode keeps its own progress.
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					m_SeekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
			
		// Stop is sent as an intent to the audio service instead of a direct call, and only when
		// the service holds this playlist.
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
						
		case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			return true;
						
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the long-press menu from the shown track's cache state. Locally playable items (not
	 * downloadable or already cached) get play/pause/stop. Remote items get download, cancel and
	 * stream options. Rewind and delete are added in both cases, and nothing is added without a
	 * bound cache service and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Both services' state is read below, so the menu stays limited to its header until the
		// cache service is bound.
		if ((m_cacheService != null) && (m_PlayList != null)) {
			AudioItem audioItem = m_PlayList.getItem(m_CurrentTrackIndex);
			// A missing item, a non-downloadable item or an already cached file counts as local,
			// so play is offered instead of download.
			if ((audioItem == null) || !audioItem.isDownloadable() || m_cacheService.isDownloaded(getCurrentSource())) {
				// Local Playing
				if (m_audioService == null) {
					if (!isCurrentTrackPlaying() || !m_audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, ContextMenuCodes.PLAY, R.string.audio_context_menu_play);
					}

				}
				else {
					if (!isCurrentTrackPlaying() || !m_audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, ContextMenuCodes.PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && m_audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, ContextMenuCodes.PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (m_audioService.isPlaying() || m_audioService.isPaused())) {
						addMenuItemIfAbsent(menu, ContextMenuCodes.STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				// Remote
				if (downloadsEnabled && canDownload(getCurrentSource())) {
					// Download-and-play and plain download go together, and both need a status
					// that canDownload accepts.
					addMenuItemIfAbsent(menu, ContextMenuCodes.DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, ContextMenuCodes.DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentSource())) {
					addMenuItemIfAbsent(menu, ContextMenuCodes.CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused; for example QUEUED or NONE still allow it.
				String filename = getCurrentSource();
				CacheItem.CacheStatus status =
					(m_cacheService != null) ? m_cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
				// An unbound cache service counts as NONE here, which allows streaming.
				boolean allowStream = status != CacheItem.CacheStatus.STREAMING &&
					status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING &&
					status != CacheItem.CacheStatus.PAUSED;
				if (allowStream) {
					addMenuItemIfAbsent(menu, ContextMenuCodes.STREAM, R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrackPlaying() && m_audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, ContextMenuCodes.PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (m_audioService.isPlaying() || m_audioService.isPaused())) {
					addMenuItemIfAbsent(menu, ContextMenuCodes.STOP, R.string.audio_context_menu_stop);
				}

			}

			// Rewind appears only once the bar has moved past 0.
			if (m_SeekBar != null && m_SeekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, ContextMenuCodes.REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete depends only on whether the file is cached, in both the local and the remote
			// case.
			if (m_cacheService.isDownloaded(getCurrentSource())) {
				addMenuItemIfAbsent(menu, ContextMenuCodes.DELETE, R.string.audio_context_menu_delete);
			}

		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so calling this twice for the same
	 * code, or after the superclass added the id, never duplicates an entry.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int menuCode, int menuResourceId) {
		MenuItem menuItem = menu.findItem(menuCode);
		if (menuItem == null) {
			menu.add(Menu.NONE, menuCode, 0, menuResourceId);
		}
	}
  	
  	/**
  	 * Returns the cache service's status for the file, but NONE, or an unbound service, gives the
  	 * caller's default instead. For example NONE with default PLAYING gives PLAYING, while
  	 * DOWNLOADED stays DOWNLOADED.
  	 */
  	private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus defaultStatus) {
  		CacheItem.CacheStatus state = (m_cacheService != null) ? m_cacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
  		if (state == CacheItem.CacheStatus.NONE) {
  			state = defaultStatus;
  		}
  		return state;
  	}
  	
  	/**
  	 * Item ids for the context menu; each is distinct so onContextItemSelected can tell them apart
  	 * and addMenuItemIfAbsent can spot duplicates.
  	 */
  	private static class ContextMenuCodes {
  	    static final int DOWNLOAD_AND_PLAY = 11;
  	    static final int DOWNLOAD = 12;
  	    static final int CANCEL_DOWNLOAD = 13;
  	    static final int STREAM = 14;
  	    static final int PLAY = 15;
  	    static final int PAUSE = 16;
  	    static final int STOP = 17;
  	    static final int REWIND = 18;
  		static final int DELETE = 19;
  	}

	/**
	 * Handles context menu choices. processed marks the codes handled here, and any other id falls
	 * through to the superclass so its own items keep working.
	 */
	@Override
  	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		boolean processed = false;
		
		switch (item.getItemId()) {
			case ContextMenuCodes.PLAY:
			{
				startPlayback(m_PlayMode);
				getActivityTitleForAnalytics();
				processed = true;
			}
			break;

			case ContextMenuCodes.STREAM:
			{
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				processed = true;
			}
			break;
	  		
	  		case ContextMenuCodes.CANCEL_DOWNLOAD:
	  			if (m_cacheService != null) {
	  				m_cacheService.cancelDownload(getCurrentSource());
	  			}
	  			processed = true;
	  			break;
	  			
	  		case ContextMenuCodes.DOWNLOAD:
	  			if (m_cacheService != null) {
	  				m_cacheService.requestDownload(getCurrentSource(), false);
	  			}
	  			else {
	  				Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	  				intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentSource());
	  				intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
	  				startService(intent);
	  			}
	  			processed = true;
	  			break;
	  			
	  		// Downloads the shown track and attaches a pending intent that starts playback once
	  		// the download completes.
	  		case ContextMenuCodes.DOWNLOAD_AND_PLAY:
	  			if (m_PlayList != null) {
					AudioItem audioItem = m_PlayList.getItem(m_CurrentTrackIndex);
					if (audioItem != null) {
						// The request code comes from RequestCodes.next(); Android uses it
						// together with the intent to tell PendingIntents apart.
						int requestCode = RequestCodes.next();
						PendingIntent play_pi =
								Podcast27081.pendingPlayIntent(this, m_PlayList, m_CurrentTrackIndex, audioItem.title, requestCode);
						if (m_cacheService != null) {
							// The arguments mirror the intent path below: no forced restart,
							// autoplay on, and the play intent to fire after the download.
							m_cacheService.startDownload(getCurrentSource(), false, true, play_pi);

						} else {
							Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentSource());
							intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT", play_pi);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
	  			}
	  			processed = true;
	  			break;
	  			
	  		// Pause only acts when the shown track is the one the audio service holds.
	  		case ContextMenuCodes.PAUSE:
	  			if (isCurrentTrackPlaying()) {
	  				pausePlayback();
				}
	  			processed = true;
	  			break;
	  			
	  		case ContextMenuCodes.STOP:
	  			if (isPlaylistPlaying()) {
	  				Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	  				startService(intent);
	  			}
	  			processed = true;
	  			break;
	  			
	  		case ContextMenuCodes.REWIND:
	  			if (isPlaylistPlaying()) {
	  				m_audioService.seekTo(0);
	  				if (m_cacheService != null) {
	  					if (m_PlayList != null) {
		  					AudioItem audioItem = m_PlayList.getCurrentItem();
		  					if (audioItem != null) {
		  						m_cacheService.setPosition(audioItem.url, 0);
	  						}
	  					}
	  				}
	  				if (getSeekBar() != null && isCurrentTrackPlaying()) {
						m_SeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	  			}
	  			processed = true;
	  			break;
	  			
	  		case ContextMenuCodes.DELETE:
	  			if (m_cacheService != null) {
	  				m_cacheService.deleteCached(getCurrentSource());
	  			}
	  			else {
 					Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
 					intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", getCurrentSource());
	  				startService(intent);
	  			}
	  			processed = true;
	  			break;
		}
		
		// Every branch of the switch sets processed, so only unknown ids reach the superclass.
		if (processed) {
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
  	/**
  	 * Null or empty input never matches; this also stops "" from matching the "" that
  	 * getCurrentSource returns when no track is shown.
  	 */
  	private boolean isCurrentEpisode(String fromFile)  {
  		return (fromFile != null) && (fromFile.length() > 0) && (fromFile.equals(getCurrentSource()));
  	}
			
  	/**
  	 * Reports NONE while the cache service is unbound, so callers can compare the result without a
  	 * null check.
  	 */
  	private CacheStatus getCacheStatus(String filename) {
  		CacheStatus status = CacheStatus.NONE;
  		if (m_cacheService != null) {
  			status = m_cacheService.getStatus(filename);
  		}
  		return status;
  	}
  	
  	/**
  	 * False while the cache service is unbound. Otherwise true unless the file is already queued,
  	 * downloading, downloaded or playing; for example PAUSED, CANCELLED or ERROR allow a new
  	 * download.
  	 */
  	private boolean canDownload(String filename) {
  		boolean canDownload = m_cacheService != null;
  		if (canDownload) {
  			CacheStatus status = m_cacheService.getStatus(filename);
  			// The status is fetched once, so all four comparisons see the same value.
  			canDownload = status != CacheStatus.QUEUED &&
	  			status != CacheStatus.DOWNLOADING &&
	  			status != CacheStatus.DOWNLOADED &&
	  			status != CacheStatus.PLAYING;
  		}
  		return canDownload;
  	}
  	
  	/**
  	 * Narrower than isQueuedOrDownloading: a QUEUED file returns false here.
  	 */
  	private boolean isDownloading(String filename) {
  		boolean downloading = m_cacheService != null;
  		if (downloading) {
  			CacheStatus status = m_cacheService.getStatus(filename);
  			downloading = status == CacheStatus.DOWNLOADING;
  		}
  		return downloading;
  	}
  	
  	/**
  	 * True for QUEUED or DOWNLOADING; it controls whether cancel is offered in
  	 * onPrepareOptionsMenu and the context menu.
  	 */
  	private boolean isQueuedOrDownloading(String filename) {
  		boolean queuedOrDownloading = m_cacheService != null;
  		if (queuedOrDownloading) {
  			CacheStatus status = m_cacheService.getStatus(filename);
  			queuedOrDownloading = status == CacheStatus.QUEUED ||
	  			status == CacheStatus.DOWNLOADING;
  		}
  		return queuedOrDownloading;
  	}
  	
  	/**
  	 * Checks only that the audio service holds this playlist, not that anything is actually
  	 * playing; paused or stopped still return true.
  	 */
  	private boolean isPlaylistPlaying() {
  		boolean playing = (m_audioService != null) && (m_PlayList != null);
  		if (playing) {
  			playing = m_PlayList.isSamePlaylist(m_audioService.getPlaylist());
  		}
  		return playing;
  	}
  	
  	/**
  	 * Compares the playlist's own current index with the shown index, without asking the audio
  	 * service.
  	 */
  	private boolean isCurrentTrack() {
  		if (m_PlayList != null) {
  			int currentIndex = m_PlayList.getCurrentIndex();
  			return (currentIndex == m_CurrentTrackIndex);
  		}
  		return false;
  	}
  	
  	/**
  	 * Also compares the service's currentIndex with the shown index, so it is true only when the
  	 * service is on this playlist at the shown track, whatever its play state.
  	 */
  	private boolean isCurrentTrackPlaying() {
  		return (m_audioService != null) &&
  			(m_PlayList != null) && m_PlayList.isSamePlaylist(m_audioService.getPlaylist()) &&
  			(m_audioService.currentIndex == m_CurrentTrackIndex);
  	}
  	
  	/**
  	 * Returns the shown item's URL, or "" when there is no playlist or the index has no item; the
  	 * URL is the key for all cache and broadcast lookups.
  	 */
  	private String getCurrentSource() {
  		String fromFile = "";
  		if (m_PlayList != null) {
  			AudioItem currentItem = m_PlayList.getItem(m_CurrentTrackIndex);
  			if (currentItem != null) {
  				fromFile = currentItem.url;
  			}
  		}
  		return fromFile;
  	}

  	private TextView getStatusText() {
  		if (m_tStatus == null) {
  			m_tStatus = (TextView) findViewById(R.id.status_text);
  		}
  		return m_tStatus;
  	}
  	
  	/**
  	 * STOPPED and READY clear the text; every other status shows its own label.
  	 */
  	private void setStatusState(CacheItem.CacheStatus status) {
  		TextView statusText = getStatusText();
  		if (statusText != null) {
  			// A null status would fail on getLabel, so callers pass a known status or one from the
  			// cache service.
  			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
  				statusText.setText("");
  			}
  			else {
  				statusText.setText(status.getLabel(this));
  			}
  		}
  	}
  	
  	private void setStatusText(String text) {
  		TextView statusText = getStatusText();
  		if (statusText != null) {
  			statusText.setText(text);
  		}
  	}
  	
  	/**
  	 * Marks the cached entry PAUSED before sending the pause intent, so the cache status already
  	 * reads PAUSED when the service answers.
  	 */
  	private void pausePlayback() {
  		if (isCurrentTrackPlaying()) {
  			if (m_cacheService != null) {
  				m_cacheService.setState(getCurrentSource(), CacheStatus.PAUSED);
  			}
  			startService(new Intent("com.mivorio.dev626263.app689520.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
  		}
  	}
  	
  	/**
  	 * Starts the shown track. Asset or cached items play directly, live or non-downloadable items
  	 * are ignored, cached files play from the cache, and otherwise STREAM mode streams while the
  	 * other mode downloads with autoplay. Each play path sends the seek bar position as SEEK_TO
  	 * and stores it for the URL, so playback resumes where the bar shows.
  	 */
  	private void startPlayback(PlayMode playMode) {
		if ((m_PlayList != null) && (m_PlayList.isValidIndex(m_CurrentTrackIndex))) {

			// A bound service gets the playlist and player type 2 right away; otherwise the PLAY
			// intent alone has to carry the track index.
			if (m_audioService != null) {
				m_audioService.setPlaylist(m_PlayList);
				m_audioService.playerType = 2;
				m_audioService.setActive(true);
			}

				// The index was checked with isValidIndex, but getItem can still return null,
				// which makes this method do nothing.
				AudioItem audioItem = m_PlayList.getItem(m_CurrentTrackIndex);
				if (audioItem != null) {
					// Assets and already cached items skip the cache-service branch, so they play
					// even while the cache service is unbound.
					if (audioItem.isAsset() || audioItem.isCached()) {
						Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", m_CurrentTrackIndex);
						intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
						// Playback resumes from the bar's current position, and that position is
						// also recorded for the item's URL via setPosition.
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPosition);
						if (m_cacheService != null) {
							m_cacheService.setPosition(audioItem.url, seekPosition);
						}
						setStatusState(CacheItem.CacheStatus.PLAYING);
						startAndBindAudio(intent);
						return;
					}
					// Live sources and non-downloadable items that are not cached have no playback
					// path here, and the method returns silently.
					if (audioItem.source.isLive() || !audioItem.isDownloadable()) {
						return;
					}

					// From here on the cache service is required, and a toast reports when it is
					// unbound.
					if (m_cacheService != null) {
						// A completed download plays from the cache regardless of play mode.
						if (m_cacheService.isDownloaded(audioItem.url)) {
							// Play from cache
							Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", m_CurrentTrackIndex);
							intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPosition);
							m_cacheService.setPosition(audioItem.url, seekPosition);
							// The status stays STREAMING only if the service is already streaming
							// this same episode; otherwise it is PLAYING.
							CacheItem.CacheStatus status =
									(m_audioService != null) && (m_audioService.getCurrentItem() != null) && (isCurrentEpisode(m_audioService.getCurrentItem().url)) && m_audioService.isCurrentStreaming() ?
											CacheItem.CacheStatus.STREAMING :
											CacheItem.CacheStatus.PLAYING;
							setStatusState(status);
							startAndBindAudio(intent);

						} else {
							// In STREAM mode a file that is not downloaded plays from its URL
							// without being cached first.
							if (playMode == PlayMode.STREAM) {
								// Just stream it
								Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", m_CurrentTrackIndex);
								intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPosition);
								m_cacheService.setPosition(audioItem.url, seekPosition);
								// The reverse of the cached branch: it shows PLAYING if the
								// service is already playing this episode from the cache,
								// otherwise STREAMING.
								CacheItem.CacheStatus status =
										(m_audioService != null) && (m_audioService.getCurrentItem() != null) && (isCurrentEpisode(m_audioService.getCurrentItem().url)) && m_audioService.isFromCache() ?
												CacheItem.CacheStatus.PLAYING :
												CacheItem.CacheStatus.STREAMING;
								setStatusState(status);
								startAndBindAudio(intent);
							}
							else if (canDownload(audioItem.url)) {
								// Download & play
								String filename = audioItem.url;
								if ((filename != null) && (filename.length() > 0)) {
									// The position is saved before downloading so that autoplay
									// resumes from the bar position once the file is ready.
									if (CacheSettings.isCacheEnabled()) {
										m_cacheService.setPosition(audioItem.url, getSeekPosition());
										// startDownload returns false when the download cannot
										// start, which shows the toast below.
										boolean bOkay = m_cacheService.startDownload(filename, false, true,
												Podcast27081.pendingPlayIntent(this, m_PlayList, m_CurrentTrackIndex, audioItem.title, RequestCodes.next()));
										if (!bOkay) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}

									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}

								}
							}

						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}

		}
    }

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int seekToPosition = 0;
		if (getSeekBar() != null) {
			seekToPosition = m_SeekBar.getProgress();
		}
		return seekToPosition;
	}
  	
  	private void setCurrentTimeText(String time) {
  		if (m_tTimeCurrent == null) {
  	  		m_tTimeCurrent = (TextView) findViewById(R.id.time_current);
  	  	}
  		if (m_tTimeCurrent != null) {
  			m_tTimeCurrent.setText(time);
  		}
  	}
  	
  	private void setTotalTimeText(String time) {
  		if (m_tTimeTotal == null) {
  			m_tTimeTotal = (TextView) findViewById(R.id.time_total);
  	  	}
  		if (m_tTimeTotal != null) {
  			m_tTimeTotal.setText(time);
  		}
  	}
  	
  	/**
  	 * startService keeps the audio service running on its own, and the binding then gives direct
  	 * access to it. When already connected the UI refreshes at once; otherwise the connection
  	 * callback refreshes it.
  	 */
  	private void startAndBindAudio(Intent intent) {
		// Start as a service
		startService(intent);

		// m_bAudioBinding is set first so onStop unbinds even if the connection has not arrived
		// yet.
		if (!m_bAudioServiceConnected) {
				m_bAudioBinding = true;
				bindService(intent, m_audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Service is already bound -- i.e. we can communicate with it already
			refreshPlaybackUi();
		}
  	}
  	
  	/**
  	 * Reconciles this screen's playlist with the audio service's once connected. The same playlist
  	 * adopts the service's instance. A busy service (preparing, playing or paused) with another
  	 * playlist is left alone. An idle or empty service gets this playlist. With no playlist here,
  	 * the service's playlist is adopted if it belongs to this class.
  	 */
  	private ServiceConnection m_audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference that may already be cleared; a null service aborts
			// without marking the connection as done.
			m_audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (m_audioService == null) {
				return;
			}
			m_bAudioServiceConnected = true;
			refreshPlaybackUi();

			// The rest of the reconciliation runs only when a playlist was already loaded before
			// the connection.
			if (m_PlayList != null) {
				Playlist audioServicePlayList = m_audioService.getPlaylist();
				// An empty or missing service playlist always gets replaced with this one, even
				// when this one is empty too.
				if ((audioServicePlayList != null) && (audioServicePlayList.size() != 0)) {
					// Taking the service's instance makes later reads of the current index and
					// state come from the same object the service updates.
					if (m_PlayList.isSamePlaylist(audioServicePlayList)) {
						// It's the same playlist
						m_PlayList = audioServicePlayList;
					} else if (audioServicePlayList.state == PlaybackState.Preparing || audioServicePlayList.state == PlaybackState.Playing || audioServicePlayList.state == PlaybackState.Paused) {
						// The service is busy with another playlist; leave it alone
					} else {
						// Nothing is playing; hand our playlist to the AudioService
						m_audioService.setPlaylist(m_PlayList);
						// Player type 2 is the same value this screen sends in every PLAY intent
						// and checks in STATE_CHANGED broadcasts.
						m_audioService.playerType = 2;
					}
				} else {
					// Audio service has nothing in its playlist. Give it ours (even if empty)
					m_audioService.setPlaylist(m_PlayList);
					m_audioService.playerType = 2;
				}

				// Menu visibility depends on the playlist just reconciled, so the options menu is
				// rebuilt.
				supportInvalidateOptionsMenu();

				if (m_audioService != null) {
					// When the service is paused on the shown track, the time blink is stopped so
					// the paused position stays steady.
					boolean pausedOnShownTrack = (m_PlayList.getCurrentIndex() == m_CurrentTrackIndex) && (m_audioService.getState() == PlaybackState.Paused);
					if (pausedOnShownTrack) {
						AudioItem playListItem = m_PlayList.getCurrentItem();
						boolean isPlayingPlayListItem = (playListItem != null) && AudioItem.areSame(playListItem, m_audioService.getCurrentItem());
						if (isPlayingPlayListItem) {
							stopBlinking();
						}
					}
				}

			}
			else {
				// Without a local playlist, the service's playlist is adopted only if it was
				// started with player type 2 and its class names match this screen.
				Playlist audioServicePlayList = m_audioService.getPlaylist();
				if (audioServicePlayList != null && audioServicePlayList.size() > 0) {
					if (m_audioService.playerType == 2) {
						String classNameHere = Podcast27081_Episode.this.getClass().getName();
						String classNameOfPlaylist = audioServicePlayList.className;
						String classNameFrPlaylist = audioServicePlayList.classNameFragment;
						// Either an exact class name match or a fragment class name contained in
						// this class name counts as a match.
						if (classNameHere.equals(classNameOfPlaylist) || classNameHere.contains(classNameFrPlaylist)) {
							m_PlayList = audioServicePlayList;
							int currentIndex = m_PlayList.getCurrentIndex();
							showTrack(currentIndex);
						}
					}
				}
			}

		}

		// Only the connection is forgotten; m_bAudioBinding stays set, so onStop still unbinds.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			m_bAudioServiceConnected = false;
			m_audioService = null;
		}
	};
	
	/**
	 * Shows go-to-track only when the service holds this playlist and its current index differs
	 * from the shown track.
	 */
	private void updateGotoTrackItem() {

		if (m_menuGoToTrack != null) {
			boolean enable =
				(m_audioService != null) && (m_CurrentTrackIndex != -1) &&
				isPlaylistPlaying() && !isCurrentTrack();
			// The menu is rebuilt only when visibility actually changes, so repeated broadcasts do
			// not rebuild it each time.
			if (m_menuGoToTrack.isVisible() != enable) {
				m_menuGoToTrack.setVisible(enable);
				this.supportInvalidateOptionsMenu();
			}
		}

	}

	/**
	 * Incremental version of the download section of onPrepareOptionsMenu: it changes only the
	 * items whose visibility differs and rebuilds the menu once at the end if any did. Without a
	 * bound cache service or a playlist every visible download item is hidden.
	 */
	private void updateMenuItems() {
		boolean updateMenu = false;
		
		if ((m_cacheService != null) && (m_PlayList != null)) {
			String filename = getCurrentSource();
			
			AudioItem audioItem = m_PlayList.getItem(m_CurrentTrackIndex);
			boolean isDownloadable = (audioItem != null) && audioItem.isDownloadable() && !m_cacheService.isDownloaded(filename);
			
			if (m_menuDownload != null) {
				boolean enableItem = isDownloadable && canDownload(filename);
				if (m_menuDownload.isVisible() != enableItem) {
					m_menuDownload.setVisible(enableItem);
					updateMenu = true;
				}
			}
			
			if (m_menuCancelDownload != null) {
				// Cancel here follows only DOWNLOADING, while onPrepareOptionsMenu also shows it
				// for QUEUED, so the two can differ until the menu is next prepared.
				boolean enableItem = isDownloadable && isDownloading(filename);
				if (m_menuCancelDownload.isVisible() != enableItem) {
					m_menuCancelDownload.setVisible(enableItem);
					updateMenu = true;
				}
			}
			
			if (m_menuDelete != null) {
				boolean enableItem = audioItem != null && audioItem.isDownloadable() && m_cacheService.isDownloaded(getCurrentSource());
				if (m_menuDelete.isVisible() != enableItem) {
					m_menuDelete.setVisible(enableItem);
					updateMenu = true;
				}
			}
			
		} else {
			if (m_menuDownload != null && m_menuDownload.isVisible()) {
				m_menuDownload.setVisible(false);
				updateMenu = true;
			}
			if (m_menuCancelDownload != null && m_menuCancelDownload.isVisible()) {
				m_menuCancelDownload.setVisible(false);
				updateMenu = true;
			}
			if (m_menuDelete != null && m_menuDelete.isVisible()) {
				m_menuDelete.setVisible(false);
				updateMenu = true;
			}

		}
		
		// A single rebuild covers all the changes made above.
		if (updateMenu) {
			supportInvalidateOptionsMenu();
		}
		
	}
	
	/**
	 * Moves the seek bar and the current time back to zero, for example when the service reports
	 * that playback has stopped.
	 */
	private void resetProgress() {
		if (this.m_SeekBar == null) {
			this.m_SeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.m_SeekBar != null) {
			this.m_SeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Finds the seek bar lazily and caches it; it returns null when the layout has none, so
	 * callers check before use.
	 */
	private SeekBar getSeekBar() {
		if (m_SeekBar == null) {
			m_SeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return m_SeekBar;
	}

	/**
	 * Brings the seek bar, time texts and buttons in line with the audio service. When the service
	 * is prepared on the shown track, the live duration and position are used. Otherwise the
	 * position saved in the cache for the shown item is used. It also installs the seek listener
	 * and starts the one-second updater while playing.
	 */
	private void refreshPlaybackUi() {
		// Looked up again every time, because onStop clears the cached reference.
		m_SeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (m_SeekBar != null && m_audioService != null) {
			boolean match = (m_PlayList != null && m_PlayList.isSamePlaylist(m_audioService.getPlaylist())) &&
					(m_audioService.currentIndex == m_CurrentTrackIndex);
			// Both conditions are required: a prepared service on another track must not overwrite
			// this episode's progress.
			if (m_audioService.isPrepared() && match) {
				m_SeekBar.setMax(m_audioService.getDuration());

				int currentPosition = m_audioService.getCurrentPosition();
				if (currentPosition > 0) {
					m_SeekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
				} else {
					m_SeekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalDuration = m_audioService.getDuration();
				if (totalDuration > 0) {
					setTotalTimeText(TimeFormatter.formatTime(totalDuration));
				} else {
					setTotalTimeText("0:00");
				}

				// Starts the periodic progress refresh; the updater keeps reposting itself only
				// while playback continues.
				if (m_audioService.isPlaying()) {
					m_SeekBar.postDelayed(m_progressUpdater, 1000);
				}
			} else {
				// With no live data, the last position saved in the cache service is shown
				// instead.
				AudioItem audioItem = m_PlayList != null ? m_PlayList.getItem(m_CurrentTrackIndex) : null;
				if (m_cacheService != null && audioItem != null) {
					int currentPosition = m_cacheService.getPosition(audioItem.url);
					if (currentPosition > 0) {
						m_SeekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
					} else {
						m_SeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					m_SeekBar.setProgress(0);
				}

			}

			// Seek and remember the position as the user moves the slider
			m_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act: the service seeks only if it is on the shown track, but
					// the new time and saved position are updated either way, so the next play
					// resumes from the dragged point.
					if (fromUser && m_audioService != null) {
						boolean match = (m_PlayList != null && m_PlayList.isSamePlaylist(m_audioService.getPlaylist())) &&
								(m_audioService.currentIndex == m_CurrentTrackIndex);
						if (match) {
							m_audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (m_cacheService != null) {
							// The position is stored under the shown item's URL, which the play
							// paths read back through getSeekPosition or getPosition.
							m_cacheService.setPosition(getCurrentSource(), progress);
						}
					}
				}
			});

			// The pause button shows only when the service is playing the shown track; a service
			// playing another track leaves play visible.
			boolean play = m_audioService.isPlaying() && match;
			setPlaybackControls(play);

		}
	}

	/**
	 * Shows exactly one of play or pause, and points the button area's click at the matching
	 * action, so a tap on the area pauses while playing and plays otherwise.
	 */
	private void setPlaybackControls(boolean play) {
		if (this.btnPlay == null) {
			this.btnPlay = (ImageButton) findViewById(R.id.play);
		}
		if (this.btnPause == null) {
			this.btnPause = (ImageButton) findViewById(R.id.pause);
		}

		if (m_viewButtons == null) {
			m_viewButtons = findViewById(R.id.buttons);
		}
		if (m_viewButtons != null) {
			// The listener is replaced on each call, which keeps the area's action in step with
			// the visible button.
			m_viewButtons.setOnClickListener(play ? pauseClickListener : playClickListener);
		}

		if (this.btnPlay != null) {
			this.btnPlay.setVisibility(play ? View.GONE : View.VISIBLE);
		}

		if (this.btnPause != null) {
			this.btnPause.setVisibility(play ? View.VISIBLE : View.GONE);
		}

	}

	
	/**
	 * Stops the blink timer, as on pause; the last visibility set by a tick is left as is.
	 */
	private void stopBlinking() {
		if (uiBlinker != null) {
			uiBlinker.stop();
		}
	}
	
	/**
	 * Blinking needs the time text to be cached; the text is made visible first so each cycle
	 * starts from a visible state.
	 */
	private void startBlinking() {
		if (uiBlinker != null && m_tTimeCurrent != null) {
			uiBlinker.start();
			m_tTimeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Applies the audio service's current state the same way the STATE_CHANGED broadcast does, but
	 * without checking that the service is on the shown track. It is called at the end of
	 * showTrack.
	 */
	private void syncWithService() {
		if (m_audioService != null) {
			
			setPlaybackControls(m_audioService.isPlaying());

			// Playing refreshes the progress and shows the cache status (PLAYING if none). Paused
			// stops blinking. Stopped resets progress. Preparing shows "buffering" for a remote
			// item that is not cached.
			PlaybackState playbackState = m_audioService.getState();
			if (playbackState == PlaybackState.Playing) {
				refreshPlaybackUi();
				startBlinking();
				setStatusState(resolveCacheState(getCurrentSource(), CacheItem.CacheStatus.PLAYING));
			}
			else if (playbackState == PlaybackState.Paused) {
				stopBlinking();
				setStatusState(CacheItem.CacheStatus.PAUSED);
			}
			else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				setStatusState(resolveCacheState(getCurrentSource(), CacheItem.CacheStatus.STOPPED));
			}
			else if (playbackState == PlaybackState.Preparing) {
				// Preparing keeps the current time blinking, and buffering is shown only when the
				// item has to come over the network.
				startBlinking();
				if (m_PlayList != null) {
					AudioItem audioItem = m_PlayList.getItem(m_CurrentTrackIndex);
					if (audioItem != null && audioItem.isDownloadable() && (m_cacheService == null ? true : !m_cacheService.isDownloaded(audioItem.url))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
			
		}
	}
	
	/**
	 * Receives audio service broadcasts: state changes, positions, track changes and errors. It
	 * runs on the main thread through the local broadcast manager, so it updates views directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
					if ("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED".equals(action)) {

						final String stateString = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATE");
						final int playerType = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 0);
						final AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev626263.app689520.extra.CURRENT_ITEM");


						// The state is applied only if it comes from player type 2, has an item,
						// and the playlist's current item is the shown one; any other state resets
						// the controls to idle.
						boolean isCurrentTrackPlaying =
								(playerType == 2) &&
								(m_PlayList != null) &&
								(currentAudioItem != null) &&
								(m_PlayList.getCurrentIndex() == m_CurrentTrackIndex) &&
								(AudioItem.areSame(currentAudioItem, m_PlayList.getCurrentItem()));

						if (isCurrentTrackPlaying) {

							// stateString must name a PlaybackState constant; valueOf throws for a
							// null or unknown name.
							PlaybackState state = PlaybackState.valueOf(stateString);

							setPlaybackControls(state == PlaybackState.Playing);

							if (state == PlaybackState.Playing) {
								refreshPlaybackUi();
								startBlinking();
								setStatusState(resolveCacheState(getCurrentSource(), CacheItem.CacheStatus.PLAYING));
							}
							else if (state == PlaybackState.Paused) {
								stopBlinking();
								setStatusState(CacheItem.CacheStatus.PAUSED);
							}
							else if (state == PlaybackState.Stopped) {
								resetProgress();
								startBlinking();
								setStatusState(resolveCacheState(getCurrentSource(), CacheItem.CacheStatus.STOPPED));
							}
							else if (state == PlaybackState.Preparing) {
								startBlinking();
								if (m_PlayList != null) {
									AudioItem audioItem = m_PlayList.getItem(m_CurrentTrackIndex);
									if (audioItem != null && audioItem.isDownloadable() && (m_cacheService == null ? true : !m_cacheService.isDownloaded(audioItem.url))) {
										setStatusText(getString(R.string.buffering));
									}
								}
								// Preparing returns early because a go-to-track update is only
								// needed once playback is running.
								return;
							}

							// Reaching here in the Playing state updates the go-to-track item,
							// which may have changed with the new current track.
							if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
								updateGotoTrackItem();
							}

						} else {
							// Another track or player is active, so this episode shows idle:
							// progress at zero, play button visible, time blinking.
							resetProgress();
							setPlaybackControls(false);
							startBlinking();
						}
						
					}
					else if ("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED".equals(action)) {
						
						// Only positions for the shown URL move the bar, and the position is also
						// stored for that URL.
						String fromFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILE");
						if (isCurrentEpisode(fromFile)) {
							int	seekPosition = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.SEEK_POSITION", 0);
							if (getSeekBar() != null) {
								m_SeekBar.setProgress(seekPosition);
								setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
							}
							if (m_cacheService != null) {
								m_cacheService.setPosition(fromFile, seekPosition);
							}
						}
						
					}
					else if ("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						// Nothing to update here
					}
					else if ("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED".equals(action)) {
						int trackIndex = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", -1);
						// The screen follows the service to its new track in this playlist unless
						// that track is already shown.
						if (trackIndex != m_CurrentTrackIndex && isPlaylistPlaying()) {
							showTrack(trackIndex);
						}
					}
					else if ("com.mivorio.dev626263.app689520.broadcast.ERROR".equals(action)) {
						// Errors are shown only while the service is bound, so a stale broadcast
						// after unbinding is ignored.
						if (m_audioService != null) {
							setStatusState(CacheItem.CacheStatus.ERROR);
						}
					}
			
		}

	}

	/**
	 * Refreshes the bar once per second while the service plays or is paused on the shown track.
	 * It reposts itself only while playing, so pausing ends the loop after one more tick.
	 */
	private Runnable m_progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs after onStop may have cleared the seek bar, in which case it ends without
			// reposting.
			if (m_SeekBar != null &&
					m_audioService != null && (m_audioService.isPlaying() || m_audioService.isPaused())) {
				boolean match = (m_PlayList != null && m_PlayList.isSamePlaylist(m_audioService.getPlaylist())) &&
						(m_audioService.currentIndex == m_CurrentTrackIndex);
				if (match) {
					int currentPosition = m_audioService.getCurrentPosition();
					if (currentPosition > 0) {
						m_SeekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
					} else {
						m_SeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Rescheduling is independent of match, so the loop keeps running while the
				// service plays another track, but it updates nothing.
				if (m_audioService.isPlaying()) {
					m_SeekBar.postDelayed(m_progressUpdater, 1000);
				}
			}
		}
	};

	
	/**
	 * Receives cache service broadcasts about loading, downloads, deletion, cancellation, errors
	 * and status changes; apart from LOADED, each is applied only when its URL is the shown
	 * episode's.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
				// Menus are refreshed after either the main cache file or this playlist's cache
				// file has loaded, because download state may have changed.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(PLAYLIST_CACHE_FILENAME))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				// Only menu visibility changes when a download starts; the status text comes from
				// STATUS_CHANGE or progress broadcasts.
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentSource())) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and a file already in the cache are handled the same:
				// progress bar hidden, menus refreshed, status DOWNLOADED.
				String fromFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentSource())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheItem.CacheStatus.DOWNLOADED);
					if (m_cacheService != null && m_PlayList != null) {
						// A position of -1 means no audio service is bound or it holds another file. In
						// that case only the DOWNLOADED state is stored, without a position.
						int position = (m_audioService != null && m_audioService.getCurrentItem() != null
								&& fromFile.equals(m_audioService.getCurrentItem().url)) ? m_audioService.getCurrentPosition() : -1;
						if (position != -1) {
							m_cacheService.setPositionAndState(fromFile, position, CacheItem.CacheStatus.DOWNLOADED);
						}
						else {
							m_cacheService.setState(fromFile, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a "deleted" message and then, 4500 ms later, replaces it with the real
				// status: the audio service's play state if it is playing or paused, otherwise the
				// cache status.
				String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentSource())) {
					setStatusText(context.getString(R.string.status_deleted));
					// m_Handler is a final field initialized at construction, so this check always
					// passes.
					if (m_Handler != null) {
						// The delayed task reads the services at run time, which may be after
						// onStop has cleared them; each branch checks for null.
						m_Handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (m_audioService != null) {
									if (m_audioService.isPlaying()) {
										setStatusState(CacheItem.CacheStatus.PLAYING);
									}
									else if (m_audioService.isPaused()) {
										setStatusState(CacheItem.CacheStatus.PAUSED);
									}
									else if (m_cacheService != null) {
										setStatusState(m_cacheService.getStatus(getCurrentSource()));
									}
								} else if (m_cacheService != null) {
									setStatusState(m_cacheService.getStatus(getCurrentSource()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast appears immediately, while the status text waits for the delayed
					// update.
					Toast.makeText(Podcast27081_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentSource())) {
					setStatusState(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentSource())) {
					String message = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					}
					else {
						setStatusState(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if	("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the URL in FILE rather than FROM_URI, as POSITION_CHANGED
				// does.
				String fromFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILE");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentSource())) {
					String statusString = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATUS");
					if (statusString != null) {
						// The status string must be a CacheStatus constant name; valueOf throws
						// otherwise.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						setStatusState(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives file downloader progress, cancellation and errors for the shown episode and updates
	 * the status text, the progress bar and the menus.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentSource())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev626263.app689520.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev626263.app689520.extra.TOTAL_BYTES", 0);
					// With a known total the status shows "x of y" and the bar is sized in
					// kilobytes; with an unknown total (0) only the byte count is shown and the
					// bar is left untouched.
					if (totalBytes > 0) {
						String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(status);
						// Both values go through the same toKb conversion, so the bar's max and
						// progress use the same unit.
						int progressKb = TimeFormatter.toKb(progressBytes);
						int totalKb = TimeFormatter.toKb(totalBytes);
						if (themedDownloadProgress == null) {
							themedDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (themedDownloadProgress != null) {
							themedDownloadProgress.setMax(totalKb);
							themedDownloadProgress.setProgress(progressKb);
							// The bar hides itself once progress reaches the total, even before
							// DOWNLOADED arrives.
							themedDownloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
						}
					} else {
						// A zero total means the server gave no size, so only the bytes received
						// so far are shown.
						String status = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusText(status);
					}
					updateMenuItems();
				}
				
			} else if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentSource())) {
					setStatusState(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
				
			} else if ("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentSource())) {
					String message = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					}
					else {
						setStatusState(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Finds the progress bar lazily and hides it; it is safe to call when the layout has no such
	 * bar.
	 */
	private void hideDownloadProgress() {
		if (themedDownloadProgress == null) {
			themedDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (themedDownloadProgress != null) {
			themedDownloadProgress.setVisibility(View.GONE);
		}
	}
	
	// Toggles the current time text on every tick
	private BlinkTimer uiBlinker = new BlinkTimer(
		new Runnable() {
			// Each tick sets visibility from the flag and then flips it, so the time text
			// alternates between visible and invisible.
			@Override
			public void run() {
				if (m_tTimeCurrent != null) {
					m_tTimeCurrent.setVisibility(m_bStatusBlinkOn ? View.VISIBLE : View.INVISIBLE);
					m_bStatusBlinkOn = !m_bStatusBlinkOn;
				}
			}
		}
  	);

	/**
	 * Reuses this instance for a new request: the playlist is replaced only when the manager
	 * returns one, and a track is shown only when TRACK_INDEX is given.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// Keeping the old playlist when none is returned avoids clearing a working screen.
			Playlist newPlaylist = Podcast27081_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				m_PlayList = newPlaylist;
			}
			// -1 means the intent names no track, and the screen stays on its current one.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Only the index is saved; the playlist itself is fetched again from the playlist manager in
	 * onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(KEY_TRACK_INDEX, m_CurrentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout mainAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		ActivityHelper.loadInlineAd(this, mainAdLayout);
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
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Loads the playlist and shows a track, reads the play mode, binds the audio and cache
	 * services, registers the three local receivers, and refreshes playback. Each step is guarded
	 * so returning from onStop repeats the work without doubling bindings or receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Loaded here rather than in onCreate so the index restored from the saved state can be
		// shown.
		if (m_PlayList == null) {
			m_PlayList = Podcast27081_PlaylistManager.getCurrentPlaylist();
		}
		if (m_PlayList != null) {
			// A restored or already shown index takes priority over the TRACK_INDEX extra of the
			// launching intent.
			if (m_CurrentTrackIndex != -1) {
				int playlistPosition = m_CurrentTrackIndex;
				showTrack(playlistPosition);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int track_index = intent.getIntExtra("TRACK_INDEX", -1);
					if (track_index != -1) {
						showTrack(track_index);
					}
				}
			}
		}
		// Read on every start so a change made in preferences applies when returning from that
		// screen.
		m_PlayMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound but not started, so binding alone does not begin playback;
		// startAndBindAudio starts it later when needed.
		if (!m_bAudioServiceConnected && !m_bAudioBinding) {
			m_bAudioBinding = true;
			Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
			bindService(intent, m_audioServiceConnection, Context.BIND_AUTO_CREATE);
		}


		// The cache service is started as well as bound so it keeps running past this screen;
		// BIND_IMPORTANT raises its priority while bound.
		if (!m_bCacheServiceBound && !m_bCacheBinding) {
			m_bCacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, m_CacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

		} else if (m_bCacheServiceBound) {
			// When already bound, the merge is repeated so entries written to the playlist cache
			// file since the last start are picked up.
			if (m_cacheService != null) {
				m_cacheService.setCurrentFile("audio_cache.dat");
				m_cacheService.startMergeAndDelete(PLAYLIST_CACHE_FILENAME);
			}
		}

		// Receivers are created only when null; onStop sets them back to null, so each start
		// registers exactly one of each.
		if (m_AudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
				filter.addAction("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED");
				filter.addAction("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED");
				filter.addAction("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED");
				filter.addAction("com.mivorio.dev626263.app689520.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_AudioServiceReceiver = new AudioServiceReceiver();
			if (m_AudioServiceReceiver != null) {
				m_LocalBroadcastManager.registerReceiver(m_AudioServiceReceiver, filter);
			}
		}

		if (m_DownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
				filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.DOWNLOADED");
				filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.PROGRESS");
				filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.CANCELLED");
				filter.addAction("com.mivorio.dev626263.app689520.FileDownloader.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_DownloaderReceiver = new FileDownloaderReceiver();
			if (m_DownloaderReceiver != null) {
				m_LocalBroadcastManager.registerReceiver(m_DownloaderReceiver, filter);
			}
		}

		if (m_CacheReceiver == null) {
			IntentFilter filter = new IntentFilter();
				filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED");
				filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADING");
				filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED");
				filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE");
				filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE");
				filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED");
				filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED");
				filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_CacheReceiver = new AudioCacheServiceReceiver();
			if (m_CacheReceiver != null) {
				m_LocalBroadcastManager.registerReceiver(m_CacheReceiver, filter);
			}
		}

		// Runs even before either service connects; with no audio service it changes nothing, and
		// the connection callbacks refresh again.
		refreshPlaybackUi();

	}

	/**
	 * Finishes the activity before the default back handling, so back always closes this screen.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27081_activity_title);
	}

	/**
	 * Saves the cache before unbinding, because m_cacheService is cleared below.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Called even when the cache service is null, leaving that case to saveCacheIfNeeded.
		AudioCacheService.saveCacheIfNeeded(this, m_cacheService);

		// Unbinds whether or not the connection completed, and resets the flags so onStart binds
		// again.
		if (m_bAudioServiceConnected || m_bAudioBinding) {
			unbindService(m_audioServiceConnection);
			m_bAudioServiceConnected = false;
			m_bAudioBinding = false;
			m_audioService = null;
		}

		if (m_bCacheServiceBound || m_bCacheBinding) {
			unbindService(m_CacheServiceConnection);
			m_bCacheServiceBound = false;
			m_bCacheBinding = false;
			m_cacheService = null;
		}

		if (m_AudioServiceReceiver != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_AudioServiceReceiver);
			m_AudioServiceReceiver = null;
		}

		if (m_DownloaderReceiver != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_DownloaderReceiver);
			m_DownloaderReceiver = null;
		}

		if (m_CacheReceiver != null) {
			m_LocalBroadcastManager.unregisterReceiver(m_CacheReceiver);
			m_CacheReceiver = null;
		}

		// Cleared so the next refresh looks them up again.
		m_tStatus = null;
		m_SeekBar = null;


	}

	/**
	 * Once the cache service connects it loads the main cache file, merges this playlist's cache
	 * file, then shows the shown item's status, restores its saved position if the audio service
	 * is not on it, and updates menus.
	 */
	private ServiceConnection m_CacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			m_cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			m_bCacheServiceBound = true;
			if (m_cacheService != null) {
				// The current file is set before the merge so the playlist's entries go into the
				// main cache file.
				m_cacheService.setCurrentFile("audio_cache.dat");
				m_cacheService.startMergeAndDelete(PLAYLIST_CACHE_FILENAME);
				if (m_PlayList != null) {

					AudioItem audioItem = m_PlayList.getItem(m_CurrentTrackIndex);
					if (audioItem != null) {

						updateStatusFor(audioItem.url);

						// If the audio service is on the shown track, its live position wins and
						// the saved one is not applied.
						boolean match = (m_audioService != null) && (m_PlayList != null) && (m_PlayList.isSamePlaylist(m_audioService.getPlaylist())) &&
								(m_audioService.currentIndex == m_CurrentTrackIndex);
						if (!match) {
							restoreSeekProgress(audioItem.url);
						}


					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			m_bCacheServiceBound = false;
			m_cacheService = null;
		}
	};

	/**
	 * Shows the cache status for a URL; with the cache service unbound the text stays as it is.
	 */
	private void updateStatusFor(final String fromFile) {
		if (m_cacheService != null) {
			CacheStatus status = m_cacheService.getStatus(fromFile);
			setStatusState(status);
		}
	}

	/**
	 * Moves the bar and time to the position saved for the file; only positive positions apply, so
	 * 0 leaves whatever is already shown.
	 */
	private void restoreSeekProgress(String filename) {
		if (m_cacheService != null) {
			int savedPosition = m_cacheService.getPosition(filename);
			// A position of 0 and a missing entry are treated the same, so the bar is not reset
			// here.
			if (savedPosition > 0) {
				if (getSeekBar() != null) {
					m_SeekBar.setProgress(savedPosition);
					setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
				}
			}
		}
	}

	/**
	 * Makes the given index the shown track and fills every text view from its item, then restores
	 * status, progress, duration and menus, and finally syncs with the audio service. An index
	 * with no item leaves the screen and m_CurrentTrackIndex unchanged.
	 */
	private void showTrack(int trackIndex) {
		if (m_PlayList != null) {
			AudioItem audioItem = m_PlayList.getItem(trackIndex);
			if (audioItem != null) {
				// The index is stored before the rest so that every helper called below reads the
				// new track through getCurrentSource.
				m_CurrentTrackIndex = trackIndex;

				String title = audioItem.title;
				String text = audioItem.description;
				String artist = "";
				String published = audioItem.date;

				// The date becomes a relative span with minute resolution; if it cannot be parsed,
				// the raw string is shown as is.
				if (published != null && published.length() > 0) {
					Date dateObj = DateParser.parse(published);
					Date now = new Date();
					if (dateObj != null) {
						CharSequence displayDate = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						published = displayDate.toString();
					}
				}

				TextView txtTitle = (TextView) findViewById(R.id.title_text);
				if (txtTitle != null) {
					txtTitle.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (m_CurrentTrackIndex != -1 && m_PlayList != null) {
					// The label shows a 1-based position, for example index 0 in a playlist of 12
					// passes 1 and 12.
					String trackDetails = getString(R.string.x_of_y, m_CurrentTrackIndex + 1, m_PlayList.size());
					if (trackText != null) {
						trackText.setText(trackDetails);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (published != null && published.length() > 0) {
					if (dateText != null) {
						dateText.setText(published);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView txtDescription = (TextView) findViewById(R.id.description_text);
				if (txtDescription != null) {
					// A null description shows the no_description text; an empty one is shown
					// empty.
					if (text == null) {
						text = getString(R.string.no_description);
					}
					txtDescription.setText(text);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView txtArtist = (TextView) findViewById(R.id.artist_text);
				// artist is always "" here, so the artist heading, line and text are always
				// hidden.
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (txtArtist != null) {
						txtArtist.setText(artist);
						txtArtist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (txtArtist != null) {
						txtArtist.setVisibility(View.GONE);
					}
				}

				// The status comes from the cache service first; syncWithService below can then
				// override it with the live play state.
				updateStatusFor(audioItem.url);

				// Keep the download progress only while downloading
				if (getCacheStatus(audioItem.url) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// The saved position is applied before the max is set from the item duration
				// below.
				restoreSeekProgress(audioItem.url);

				// The duration is scaled by 1000 for the bar's max, for example 90 becomes 90000;
				// a duration of 0 leaves the total text and max unchanged.
				if (audioItem.duration > 0) {
					String seconds = TimeFormatter.formatDuration(audioItem.duration); 
			        setTotalTimeText(seconds);
					if (getSeekBar() != null) {
						m_SeekBar.setMax(audioItem.duration * 1000);
					}
				}

				// Menus are updated after m_CurrentTrackIndex changes, since both depend on
				// whether the shown track is the current one.
				updateGotoTrackItem();
				updateMenuItems();
				// Runs last so the audio service's live state overrides the cache-based status and
				// progress set above.
				syncWithService();

				String activityTitle = getActivityTitleForAnalytics();
				String activityName = "Podcast (" + AppUtils.getPodcastTitle(this, podcastId) + ")";
			}
		}
	}

}
