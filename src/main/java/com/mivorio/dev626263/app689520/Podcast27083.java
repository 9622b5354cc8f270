/*
 * Shows one podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist directly
 * from resource arrays or asks Podcast27083_PlaylistManager to load or expand it; the result
 * returns as a local broadcast to PlaylistManagerReceiver, which stores it, hands it to the audio
 * service and refreshes the list. onStart binds both services and registers four local receivers,
 * and onStop undoes all of it. CacheRefreshTask brings cache entries in line with files on disk
 * and with the player. Context-menu groups map to download, stream, play, pause, stop, rewind,
 * delete, share and set-as-sound; the set-as-sound path parks its request in pendingGroupId and
 * pendingItemId while a permission or settings screen is open.
 */
package com.mivorio.dev626263.app689520;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Main activity for the Podcast module
 */
public class Podcast27083 extends MivorioActivity
		implements RecyclerListeners.ItemClickListener, RecyclerListeners.ItemMenuListener,
		EpisodeAdapter.AdapterCallback, EpisodeAdapter.AdapterContextListener,
		View.OnClickListener {

	/**
	 * Bundle keys under which onSaveInstanceState stores the track-info dialog's fields and
	 * onCreate reads them back; renaming a key on one side only would lose that value across
	 * recreation.
	 */
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	private static final String LastBad7Html = "LastBad7Html";

	/**
	 * GettingTrackInfo holds the parcelable pendingTrackItem, ShowingTrackInfo the open-dialog
	 * flag, and StartProgressWhenActionReady the refreshInProgress flag that onCreateOptionsMenu
	 * uses to restart the refresh spinner.
	 */
	private static final String GettingTrackInfo = "GettingTrackInfo";
	private static final String ShowingTrackInfo = "ShowingTrackInfo";
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";

	/**
	 * Keys for needsRefresh and playlistExpandable, saved so a recreated activity keeps the
	 * refresh action and its loading path even while the playlist manager is still busy.
	 */
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";

	/**
	 * Request code given to startActivityForResult for the system write-settings screen;
	 * onActivityResult matches on it to resume a parked set-as-sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Keys in this activity's private preferences: saveState writes all three, and
	 * restoreScrollPosition reads ListIndex to scroll back to the first fully visible row.
	 */
	private static final String ListIndex = "listIndex";
	private static final String CurrentTrack = "currentTrack";
	private static final String PlayerState = "playerState";

	/**
	 * Key for the last text passed to setTrackTitle, so an error message shown as the title
	 * survives recreation.
	 */
	private static final String StatusText = "StatusText";

	/**
	 * Ids of the two managed dialogs: TRACK_INFO_DIALOG shows the gathered track fields, and
	 * GET_TRACK_INFO_DIALOG is an indeterminate progress dialog shown while a fetch task runs.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Gate for the download entries built in onCreateItemMenu; it is static, so every instance of
	 * this activity shares one value.
	 */
	private static final boolean DEFAULT_ALLOW_DOWNLOAD = true;
	private static boolean downloadEnabled = DEFAULT_ALLOW_DOWNLOAD;

	/**
	 * Shared checker that isParentReachable asks whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String getEventName() {
		String tmpEventName = "Podcast";
		return tmpEventName.toLowerCase() + "_event";
	}
	/**
	 * True when the playlist comes through the playlist manager's load and expand actions rather
	 * than being built directly from resources; onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once the service and list are ready; onServiceConnected and
	 * updateList consume it and set it back to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands out a non-configuration instance and reset on each onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Whether the refresh menu item is kept; onCreate sets it when the playlist is expandable.
	 */
	private boolean needsRefresh;

	private MenuItem refreshMenuItem;
	/**
	 * Set by startRefreshProgress only while refreshMenuItem does not exist yet, so
	 * onCreateOptionsMenu can show the spinner once the item is created.
	 */
	private boolean refreshInProgress;

	/**
	 * Toolbar background from onToolbarSwatchReady; accentColor stays -1 until onCreate fetches
	 * it, and the share text passes it to AppUtils.getTitle.
	 */
	private int toolbarColor;
	int accentColor = -1;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Track index from the "AutoPlayTrack" launch extra, -1 for none; onServiceConnected or
	 * updateList plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The playlist this screen shows; the manager's broadcasts replace it, and onServiceConnected
	 * swaps in the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Menu group and playlist index of a set-as-sound request waiting on a permission dialog or
	 * the settings screen, -1 when none; pendingGroupId also serves as the permission request
	 * code.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Created once by setRepeatMode so successive repeat-mode messages reuse one Toast instance.
	 */
	private Toast toast = null;

	private int sentinelValue1 = 0xdfffffff;

	private int sentinelValue2 = 0xdfffffff;

	/**
	 * These three flags gate the set-as-sound menu groups in onContextItemSelected; shareEnabled
	 * gates the share context entry and its handler, and shareVisible decides whether the options
	 * menu keeps the share action.
	 */
	private boolean canSetRingtone = false;

	private boolean canSetNotification = false;

	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Flipped on each tick of timeBlinker so the current-time view alternates between shown and
	 * hidden.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from showTrackInfo and
	 * onPrepareDialog run there, where views and managed dialogs may be touched.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Screen rotation read at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * trackInfoShowing is true while the info dialog is open and is cleared by its OK and cancel
	 * handlers; trackInfoView is the layout inflated in onCreateDialog.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;

	/**
	 * Fields the info dialog displays: showTrackInfo fills them, onPrepareDialog copies them into
	 * trackInfoView, and onSaveInstanceState carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; a non-null value in saved state makes onCreate treat the
	 * start as restoring track info.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared by isNewUri and saved under LastBad7Html; volatile so a write on any thread is
	 * visible to readers on another.
	 */
	volatile String lastBadUri;

	/**
	 * audioService is taken from the binder on connect; audioServiceBound marks a live connection,
	 * and audioServiceBindRequested keeps onStart and playTrackAt from binding twice while one is
	 * pending.
	 */
	private AudioService audioService;

	private boolean audioServiceBound;

	private boolean audioServiceBindRequested;

	/**
	 * Receives the audio service once bound, reconciles its playlist with this screen's, and
	 * starts any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// Unwraps the service from the binder; if the reference yields null the playlist block
			// is skipped, but the bound flag is still set.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			// If the audio service is created because of the user starting this activity, then initially
			// there will be no playlist. Set the playlist now.
			if (playlist != null && audioService != null) {
				// A service with no playlist, or an empty one, takes this screen's playlist; 2 is
				// the player type used by every play request in this class.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);	// Start the audio cache too.
				}
				else {
					// For the same logical playlist the service's instance is adopted, so the
					// activity, the service and the adapter share one current index and state; a
					// different playlist in the service is left untouched.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);	// Start the audio cache too.
						EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// Cache statuses depend on what the service is playing, so they are recomputed
				// once it is known.
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null) {
					cacheRefreshTask.execute();
				}

				// An explicit index wins over the pending play of track 0, and both are cleared so
				// the play happens once; launched with AutoPlayTrack=3, this plays track 3 and
				// sets autoPlayTrack back to -1.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so goto_current_track visibility, which needs the service,
			// is recomputed.
			supportInvalidateOptionsMenu();
		}	// End of onServiceConnected()

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy
			// sets it to null.
			audioServiceBound = false;
		}

	};    // End of ServiceConnection()

	/**
	 * Cache connection state and the bound AudioCacheService; CacheServiceConnection fills them
	 * and onStop clears them.
	 */
	private boolean audioCacheBound;

	private boolean audioCacheBindRequested;

	private AudioCacheService audioCache;

	/**
	 * Context-menu group ids; the item id of each entry is the playlist position. Groups 1 to 3
	 * double as permission request codes in invokeSetAsSound and are matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;

	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	private static final int MENU_GROUP_TRACK_SOURCE = 6;

	/**
	 * Called by the fetch listeners with the finished result. It clears the pending item and task
	 * at once, then on the main thread closes the progress dialog, fills the trackInfo fields and
	 * opens the info dialog. With non-empty stats the title gets the stream's metadata title after
	 * a blank line, and the shoutcast text lists status, current and unique listeners, peak,
	 * maximum and bitrate, one per line; for title "Ep 1" and metadata title "Song" the title
	 * becomes "Ep 1", two separators, then "Song".
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {

		pendingTrackItem = null;
		trackInfoTask = null;

		if (mainHandler != null) {

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					String shoutcast = "";
					// No stats, or the empty() stats object, leaves the title as the item's own
					// and the shoutcast section empty, so onPrepareDialog hides it.
					if (stats == null || stats == ListenerStats.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						final String lineSeparator = System.getProperty("line.separator");

						String metaTitle = stats.getTitle();
						final int metaTitleLength = metaTitle.length();
						if (metaTitleLength > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metaTitle;
						}
						else {
							trackInfoTitle = item.title;
						}

						// An online value of 0 shows as offline. Any other value shows as online.
						String statsStatus = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutcast = statsStatus + lineSeparator + getString(R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, stats.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);

					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are reset to empty so onPrepareDialog hides those
					// sections, and the scroll offset starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewUri(item.url);
				}
			});
		}

	}	// End of showTrackInfo()

	/**
	 * Both buttons share one click listener, which tells OK from Cancel by the which argument;
	 * dismissing with back or outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * True only for a non-null uri that differs from lastBadUri. A null uri always gives false.
	 */
	private boolean isNewUri(final String newUri) {
		return newUri != null && !newUri.equals(lastBadUri);
	}

	/**
	 * Formats a position in milliseconds as display text through TimeFormatter.
	 */
	private static String getTimeText(final int msecs) {
		return TimeFormatter.formatTime(msecs);
	}

	/**
	 * Wraps the play intent as a service PendingIntent. Intents that differ only in extras count
	 * as equal PendingIntents, so callers pass distinct request codes to keep one track's intent
	 * from matching another's.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist,
			final int trackIndex, final String trackTitle, final int requestCode) {
		Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}

	/**
	 * Builds a PLAY request for AudioService with the track index, player type 2, the playlist id
	 * when there is a playlist, the manager's action prefix and a non-empty title. It also nests a
	 * PendingIntent, with its own request code from RequestCodes.next(), that starts the playlist
	 * manager's load of Podcast27083_playlist.json.
	 */
	private static Intent createPlayIntent(final Context context, final Playlist playlist,
			final int trackIndex, final String trackTitle) {
		Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast27083_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev626263.app689520.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast27083_PlaylistManager.createLoadIntent(context, "Podcast27083_playlist.json");
		intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Builds share text as title, then album, artist and formatted date in parentheses with the
	 * empty parts left out, then the url, all wrapped in the listening_to string. For title "Ep
	 * 5", album "Show", artist "Ann" and no date it gives "Ep 5 (Show, Ann) " followed by the url.
	 * Without a title only the url is used, and with neither an empty title goes into the format.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String s = audioItem.title;
			if (s != null && s.length() > 0) {
				title = s;
				String album = audioItem.album;
				String artist = audioItem.author;
				String pubDate = audioItem.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (pubDate != null && pubDate.length() > 0);
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// The publication date is parsed and formatted for the current locale
							// as an abbreviated date with no time.
							Date date = DateParser.parse(pubDate);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasDate) {
							Date date = DateParser.parse(pubDate);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate) {
						Date date = DateParser.parse(pubDate);
						title += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}

				// title already holds the non-empty item title here, so a space always separates
				// it from the url.
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.url;
			}
			else {
				s = audioItem.url;
				if (s != null && s.length() > 0) {
					title = audioItem.url;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Parks the request, then checks storage permission. When it is missing, the request goes to
	 * the system, after a rationale dialog when Android asks for one, with groupId as the request
	 * code, and onRequestPermissionsResult finishes the job. When it is granted, the group is
	 * mapped to a RingtoneManager type and the pending ids are cleared.
	 */
	private void invokeSetAsSound(final int groupId, final int itemId) {

		pendingGroupId = groupId;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The listener runs later, so it reads the parked
										// pendingGroupId, which equals groupId, as the request
										// code.
										ActivityCompat.requestPermissions(Podcast27083.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingGroupId);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingGroupId = -1;
										pendingItemId = -1;
										break;
								}
								return;
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGroupId = -1;
								pendingItemId = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
			}

			// The pending ids stay set so onRequestPermissionsResult can find the item.
			return;
		}

		// Groups other than the three sound groups do nothing here.
		switch (groupId) {
			case MENU_GROUP_SET_RINGTONE:
				setAudioAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_SET_NOTIFICATION:
				setAudioAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_SET_ALARM:
				setAudioAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingGroupId = -1;
		pendingItemId = -1;

	}	// End of invokeSetAsSound()

	/**
	 * Finishes a set-as-sound request whose code is its menu group; an empty grantResults array
	 * means the request was cancelled. The pending ids are cleared on every path, including other
	 * request codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {

		switch (requestCode) {
			case MENU_GROUP_SET_RINGTONE:
				// If request is cancelled the result array is empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingGroupId = -1;
		pendingItemId = -1;

	}

	/**
	 * On return from the write-settings screen the permission is checked again; when it was
	 * granted and a request is parked, invokeSetAsSound resumes it, which may still ask for
	 * storage permission next.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingGroupId != -1 && pendingItemId != -1) {
						invokeSetAsSound(pendingGroupId, pendingItemId);
					}
				}
				else {
					pendingGroupId = -1;
					pendingItemId = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Parks the request and asks for confirmation; OK opens the system screen that lets this app
	 * write settings, and onActivityResult continues from there, while Cancel or dismissal drops
	 * the request.
	 */
	private void requestWriteSettingsThenSet(final int groupId, final int itemId) {

		pendingGroupId = groupId;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri scopes the settings screen to this application.
								intent.setData(Uri.parse("package:com.mivorio.dev626263.app689520"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
						}
						return;
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				});

	}	// End of requestWriteSettingsThenSet()

	/**
	 * False when the cache is not bound or the name is null or empty. Otherwise it checks the file
	 * of that stored name in the cache's directory.
	 */
	private boolean cachedFileExists(final String fileName) {
		return audioCache != null && fileName != null && fileName.length() > 0
				&& new File(audioCache.getCacheDirectory(), fileName).exists();
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track.
	private void applyPlaylistToService(final Playlist newPlaylist) {
		// Both callers have just set the playlist field to newPlaylist, so equals(playlist)
		// compares the service's playlist with the new one. A different logical playlist in the
		// service returns with nothing set. Otherwise the current index is kept: the service's
		// index when its item matches the service's current item, else the new playlist's position
		// of that item, found by object and then by url. Example: service at index 4 on the
		// matching item gives newPlaylist index 4. A service with no playlist just takes
		// newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the context menu, which reads
				// playlist.state, matches the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * statusText is the last title text, kept for saved state; trackTitleView is looked up lazily
	 * and set to null by playTrackAt and onStop so the next call finds it again.
	 */
	private String statusText;
	private TextView trackTitleView;

	private void setTrackTitle(final String title) {

		// Recorded before the view check, so the text is saved even when the view does not exist
		// yet.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}

	}	// End of setTrackTitle()

	/**
	 * Sets the playlist's current index first, then takes the item from the adapter. With an item
	 * and a service it hands over the playlist, activates the service and cache, and sends a play
	 * request for that index. An index the adapter cannot resolve changes the current index but
	 * plays nothing.
	 */
	private void playTrackAt(final int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(itemIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);	// Start the audio cache too.
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", itemIndex);
			if (audioCache != null) {
				// The cache remembers each url's last position; a negative value means none, so
				// playback starts from the beginning.
				int seekPosition = audioCache.getPosition(audioItem.url);
				if (seekPosition >= 0) {
					intent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			trackTitleView = null;
			// Binding uses the same play intent, and the request flag stops onStart from binding a
			// second time before the connection arrives.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}

	}	// End of playTrackAt()

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, that the device has a phone. Each failed
	 * check shows a toast and returns. Otherwise SetRingtoneService receives the item, the
	 * playlist's audio folder and the sound type.
	 */
	private void setAudioAsSound(final int itemId, final int ringtoneType) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(Podcast27083.this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(Podcast27083.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(itemId)) {
			audioItem = playlist.getItem(itemId);
		}

		if (audioItem == null) {
			Toast.makeText(Podcast27083.this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.source.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone radio; notification and alarm sounds pass this
		// check on any device.
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Podcast27083.this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev626263.app689520.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev626263.app689520.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		intent.putExtra("com.mivorio.dev626263.app689520.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);

	}	// End of setAudioAsSound()

	/**
	 * Before API 23 there is no write-settings grant to check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String soundTypeName(final int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone = (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	/**
	 * Only the fully mounted state counts; read-only or absent storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return true;
		}

		return false;
	}

	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Handles the cache service's local broadcasts: a status change redraws the list, a deletion
	 * of a url in this playlist shows a toast, a load of either cache file starts a fresh refresh
	 * task and redraws, and an error with text shows that text.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOf(fromUri);
				}
			}
			else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int itemIndex = playlist.indexOf(fromUri);
					if (itemIndex != -1) {
						Toast.makeText(Podcast27083.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFile = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
				// These are the two files CacheServiceConnection selects and merges: the shared
				// cache file and this module's own.
				if (cacheFile != null && (cacheFile.equals("audio_cache.dat")
						|| cacheFile.equals("Podcast27083_cache.dat"))) {
					cacheRefreshTask = new CacheRefreshTask();
					if (cacheRefreshTask != null) {
						cacheRefreshTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
				if (errorText != null && errorText.length() > 0) {
					Toast.makeText(Podcast27083.this, errorText, Toast.LENGTH_LONG).show();
				}
			}
		}	// End of onReceive()

	}	// End of AudioCacheServiceReceiver

	/**
	 * Each run shows the current-time view when timeBlinkOn is set and hides it otherwise, then
	 * flips the flag, so successive runs alternate.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Read by POSITION_CHANGED broadcasts and progressUpdater; currentTimeView is looked up lazily
	 * from R.id.time_current, and onStop sets progressBar to null.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Handles the audio service's local broadcasts, but only while the service plays this screen's
	 * playlist. A state change recomputes cache statuses and redraws, a position change moves the
	 * seek bar and time text, and an error shows its message as the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			// If this is not the same playlist, then do nothing.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATE");
				intent.getIntExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 0);
				// The rows show the cache map's status, which the sync brings in step with the
				// player.
				cacheRefreshTask = new CacheRefreshTask();
				cacheRefreshTask.execute();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// The position arrives in milliseconds, defaulting to 0 when the extra is
					// absent.
					int seekPosition = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(getTimeText(seekPosition));
					}
				}
			}
			else if ("com.mivorio.dev626263.app689520.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}	// End of onReceive()

	}	// End of AudioServiceReceiver

	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev626263.app689520.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev626263.app689520.SetRingtoneService.ERROR".equals(action);
			}
		}

	}	// End of SetRingtoneReceiver

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The playlist's order, else the player's, else SEQUENTIAL. expandPlaylist, onCreate and the
	 * shuffle indicator all read it from here.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder playbackOrder = null;
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.playbackOrder;
			}
			else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			}
			else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * The latest cache refresh; each trigger replaces it with a new task, and onStop cancels the
	 * one held here.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Takes playlist results from the manager. LOADED and EXPANDED install the manager's current
	 * playlist with repeat reset to OFF and the previous order, hand it to the service, refresh
	 * the list and the menu; LOADED also saves it, and EXPANDED stops the spinner. NOT_LOADED
	 * starts an expansion instead, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one; a service with no playlist also counts.
				final boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getPlaybackOrder still reads the old playlist at this point, so its order
				// carries over to the new one.
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist loadedPlaylist = Podcast27083_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyPlaylistToService(playlist);

					updateList();
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				final boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				Playlist expandedPlaylist = Podcast27083_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyPlaylistToService(playlist);
					updateList();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaylistStatus constant.
				String playlistStatus = intent.getStringExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}	// End of onReceive()

	}	// End of PlaylistManagerReceiver

	/**
	 * Runs off the main thread and walks the playlist, correcting cache entries. A kept entry
	 * whose file is gone loses its keep flag; a downloaded but unkept entry becomes kept when its
	 * file exists, else drops to NONE. With the service bound it also requeues QUEUED downloads,
	 * turns stale PLAYING, STREAMING or PAUSED marks into STOPPED, and marks the service's current
	 * item. It returns whether anything changed, and onPostExecute then redraws.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean haveChanges = false;
			// The services as they are now; onStop and onDestroy may drop the fields while this runs.
			final AudioCacheService audioCache = Podcast27083.this.audioCache;
			final AudioService audioService = Podcast27083.this.audioService;
			if (playlist != null && audioCache != null) {
				// With the cache disabled every existence check is false, so all kept entries lose
				// the flag and all downloaded entries drop to NONE.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.autoDownload();
				if (audioService == null) {
					int len = playlist.size();
					// The loop checks isCancelled each step, so the cancel in onStop stops it
					// between items.
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String location = item.url;
							if (audioCache.hasItem(location)) {
								CacheItem cacheItem = audioCache.getCacheItem(location);
								if (cacheItem.keep) {
									boolean exists = storageAvailable && cachedFileExists(cacheItem.storedName);
									if (!exists) {
										audioCache.setKeep(location, false);
										haveChanges = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Example: a DOWNLOADED, unkept entry whose stored file exists
									// becomes kept; one whose file is missing goes back to NONE.
									boolean exists = storageAvailable && cachedFileExists(cacheItem.storedName);
									if (exists) {
										audioCache.setKeep(location, true);
									}
									else {
										audioCache.setState(location, CacheItem.CacheStatus.NONE);
									}
									haveChanges = true;
								}
							}
						}
					}	// End of for (i = 0; i < len; i++)
				}
				else {	// audioService != null
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// The empty item stands in when this is not the service's playlist, so
					// areSame() always has a non-null argument.
					AudioItem currentAudioItem = isCurrentPlaylist
							? audioService.getCurrentItem() : AudioItem.empty();
					int len = playlist.size();
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String location = item.url;
							boolean isCurrentItem = AudioItem.areSame(item, currentAudioItem);
							if (audioCache.hasItem(location)) {
								CacheItem cacheItem = audioCache.getCacheItem(location);
								if (cacheItem.keep) {
									boolean exists = storageAvailable && cachedFileExists(cacheItem.storedName);
									if (!exists) {
										audioCache.setKeep(location, false);
										haveChanges = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean exists = storageAvailable && cachedFileExists(cacheItem.storedName);
									if (exists) {
										audioCache.setKeep(location, true);
									}
									else {
										audioCache.setState(location, CacheItem.CacheStatus.NONE);
									}
									haveChanges = true;
								}
								// status is read from the CacheItem fetched before the updates
								// above.
								CacheItem.CacheStatus status = cacheItem.status;
								// A QUEUED entry is requested again only with auto-download on,
								// and only for downloadable, non-live items.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										audioCache.requestDownload(item.url, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING
										|| status == CacheItem.CacheStatus.PAUSED) {
									// A PLAYING, STREAMING or PAUSED mark left on anything but the
									// service's current item, or on it once the service has
									// stopped, is changed to STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem || audioService.isStopped()) {
										audioCache.setState(location, CacheItem.CacheStatus.STOPPED);
										haveChanges = true;
									}
								}
							}
							// This runs whether or not the cache already holds the item, so the
							// current item gets a status entry from the player's state.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isCurrentStreaming()) {
										audioCache.setState(location, CacheItem.CacheStatus.STREAMING);
									}
									else {
										audioCache.setState(location, CacheItem.CacheStatus.PLAYING);
									}
									haveChanges = true;
								}
								else if (audioService.isPaused()) {
									audioCache.setState(location, CacheItem.CacheStatus.PAUSED);
									haveChanges = true;
								}
							}
						}
					}	// End of for loop
				}	// End of if (audioService == null)
			}
			return haveChanges;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean needsRedraw) {
			// A cancelled task, such as one stopped by onStop, leaves the list as it is.
			if (!isCancelled() && needsRedraw && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	};	// End of CacheRefreshTask

	/**
	 * Moves the seek bar and time text to the service's position. -1 means no position, so the bar
	 * gets -1 and the text shows "0:00". While the service plays it reposts itself through
	 * progressBar every 1000 ms; a pause, a stop, or a missing service or seek bar ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int msecs = audioService.getCurrentPosition();
					if (msecs != -1) {
						progressBar.setProgress(msecs);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(getTimeText(msecs));
						}
					}
					else {
						progressBar.setProgress(msecs);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}

		}	// End of run()

	};	// End of progressUpdater

	/**
	 * Seeds the manager with an empty playlist shell that carries the name, manual advance,
	 * current order, repeat OFF and item class. It then sends EXPAND with the resource arrays for
	 * files, titles, descriptions and types plus the JSON file name, asking for a save once
	 * expanded. The result returns as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast27083_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Podcast27083/podcast_playlist_7";
		builder.advanceMode = Playlist.AdvancePolicy.MANUAL;
		builder.order = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev626263.app689520.Podcast27083_Episode";
		Podcast27083_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27083_track_files);
		intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27083_track_titles);
		intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27083_track_descriptions);
		intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27083_track_types);
		intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME", "Podcast27083_playlist.json");

		intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();

	}	// End of expandPlaylist()

	/**
	 * Creates the adapter on the first call and after that only gives it the new playlist and
	 * cache. It restores the scroll position, then runs a pending autoplay when the service is
	 * bound.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			EpisodeAdapter adapter = new EpisodeAdapter(this, Podcast27083.this, this, playlist, audioCache,
					R.layout.podcast_list_row_podcast27083);
			recyclerView.setAdapter(adapter);
		}
		else {
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCache != null) {
					adapter.setCacheService(audioCache);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist;
				// a service playing anything is left alone. The flags are cleared either way, so
				// autoplay is tried once; if the service is playing another podcast, autoPlayTrack
				// just returns to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isCurrentPlaylist == false)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}

	}	// End of updateList()

	/**
	 * Scrolls to the row index that saveState stored, or to the top when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int defaultValue = 0;
			int listIndex = prefs.getInt(ListIndex, defaultValue);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION, such as for an empty list, stored as
	 * 0, along with the playlist's state name and current index. commit writes synchronously, so
	 * the values are on disk before onPause returns.
	 */
	private void saveState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(ListIndex, firstVisibleItem);
					if (playlist != null) {
						editor.putString(PlayerState, playlist.state.name());
						editor.putInt(CurrentTrack, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}	// End of saveState

	/**
	 * With the refresh item present its action view becomes a progress spinner; without it the
	 * flag is set so onCreateOptionsMenu calls this again once the item exists.
	 */
	private void startRefreshProgress() {
		refreshInProgress = false;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
		}
		else {
			refreshInProgress = true;
		}
	}

	/**
	 * Restores the refresh icon and clears the deferred flag, so a later menu rebuild shows no
	 * spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Publishes the playlist as the manager's current one, then sends SAVE for the JSON file; the
	 * manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.action.SAVE", null,
				Podcast27083.this, Podcast27083_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME", "Podcast27083_playlist.json");
		Podcast27083_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped position by way of ActivityHelper.launchAd, after
	 * publishing the playlist through the manager. CLEAR_TOP closes any activities above an
	 * existing instance of that screen. Negative positions, such as RecyclerView.NO_POSITION, are
	 * ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast27083_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast27083_PlaylistManager.setCurrentPlaylist(playlist);

		ActivityHelper.launchAd(this, new AdLaunchAction(this, intent));
	}

	/**
	 * Builds the long-press menu with the position as each entry's item id. Downloadable,
	 * non-asset items not yet downloaded get download, cancel, stream and playback entries chosen
	 * by cache status; all other items get play, pause, stop, rewind and delete chosen by
	 * playlist.state. Without a bound cache only the share entry, when enabled, appears.
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCache != null) {

			if (item != null && item.isDownloadable() && !item.isAsset() && !audioCache.isDownloaded(item.url)) {

				CacheItem.CacheStatus status;
				if (downloadEnabled) {
					status = audioCache.getStatus(item.url);
					// Download is offered unless the item is queued, downloading, downloaded or
					// playing, and Download-and-play is also withheld while streaming; for status
					// NONE both entries appear.
					if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
						if (audioCache.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
							menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}

				if (audioCache.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}

				status = audioCache.getStatus(item.url);
				if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
					menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				// The current track is this playlist's current index while the service holds the
				// same logical playlist.
				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(position);

				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}

				// Stop needs a playing or paused current track; Rewind appears for the current
				// track with a position past 0, or for any other track whose saved cache position
				// is past 0.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCache.getPosition(item.url) > 0) {
					menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {

				boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(position);

				// Here the play state comes from playlist.state, which
				// applyPlaylistToService copies from the service.
				AudioService.PlaybackState playbackState = playlist.state;
				// Play is offered unless this is the current track and it is already Playing.
				if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}

				if (isCurrentTrack) {
					if (playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCache.getPosition(item.url) > 0) {
					menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}

				if (item != null && audioCache.isDownloaded(item.url)) {
					menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}

	}	// End of onCreateItemMenu()

	/**
	 * The item id is the playlist position from onCreateItemMenu; an id of -1 or an unknown group
	 * goes to super, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_SET_RINGTONE:
					// Setting a sound first needs the write-settings grant, then storage
					// permission inside invokeSetAsSound; each step can park the request and
					// resume it later.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							invokeSetAsSound(MENU_GROUP_SET_RINGTONE, itemId);
						}
						else {
							requestWriteSettingsThenSet(MENU_GROUP_SET_RINGTONE, itemId);
						}
					}
					break;

				case MENU_GROUP_SET_NOTIFICATION:
					if (canSetNotification) {
						if (canWriteSettings()) {
							invokeSetAsSound(MENU_GROUP_SET_NOTIFICATION, itemId);
						}
						else {
							requestWriteSettingsThenSet(MENU_GROUP_SET_NOTIFICATION, itemId);
						}
					}
					break;

				case MENU_GROUP_SET_ALARM:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							invokeSetAsSound(MENU_GROUP_SET_ALARM, itemId);
						}
						else {
							requestWriteSettingsThenSet(MENU_GROUP_SET_ALARM, itemId);
						}
					}
					break;

				case MENU_GROUP_SHARE:

					if (shareEnabled) {

						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {

								String text = buildListeningText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getTitle(this,
											accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}

					}
					break;
				// Stores the item and opens the progress dialog, whose onPrepareDialog starts the
				// fetch.
				case MENU_GROUP_TRACK_SOURCE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				// The play PendingIntent, with a fresh request code, is handed over as the action
				// to run when the download finishes. The request goes to the bound cache, or
				// otherwise starts AudioCacheService with the url and the AUTOPLAY extras.
				case MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(
										this, playlist, itemId, audioItem.title, requestCode);
								if (pendingIntent != null) {
									if (audioCache != null) {
										audioCache.startDownload(audioItem.url, false, true, pendingIntent);
									}
									else {
										Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", audioItem.url);
										intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									String eventName = getEventName();
									String activityName = getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				// Queues a plain download, through the bound cache when there is one, else by
				// starting AudioCacheService with AUTOPLAY false.
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Does audio item need to be downloaded?
							if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
								if (audioCache == null) {
									Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
									startService(intent);
								}
								else {
									audioCache.requestDownload(audioItem.url, false);
								}
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCache != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCache.cancelDownload(audioItem.url);
						}
					}
					break;
				case MENU_GROUP_STREAM:
				case MENU_GROUP_PLAY:
					playTrackAt(itemId);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
					break;
				// Pause and Stop act only when the chosen row is the service's current track on
				// this playlist; otherwise the selection does nothing.
				case MENU_GROUP_PAUSE:
					boolean isCurrentTrack = false;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(
							audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						isCurrentTrack = true;
					}
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);	// Start the audio cache too.
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case MENU_GROUP_STOP:
					isCurrentTrack = false;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(
							audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						isCurrentTrack = true;
					}
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);	// Start the audio cache too.
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				// For the current track the service seeks to 0 and the cache's saved position
				// resets; for another track only the saved position resets, which needs a bound
				// cache. The redraw lets the rows reflect the new position.
				case MENU_GROUP_REWIND: {
					boolean doneRewind = false;
					if (audioService != null && playlist != null) {
						isCurrentTrack = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
							isCurrentTrack = true;
						}
						if (isCurrentTrack) {
							audioService.playerType = 2;
							audioService.setActive(true);    // Start the audio cache too.
							audioService.seekTo(0);
							if (audioCache != null) {
								audioCache.setPosition(playlist.urlAt(itemId), 0);
							}
							doneRewind = true;
						}
						else {
							if (audioCache != null) {
								audioCache.setPosition(playlist.urlAt(itemId), 0);
								doneRewind = true;
							}
						}
						if (doneRewind) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}	// REWIND
				break;
				// Deletes the cached file through the bound cache, or by starting
				// AudioCacheService with a DELETE request; the DELETED broadcast then shows the
				// toast.
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCache == null) {
								Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
							else {
								audioCache.deleteCached(audioItem.url);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);

	}	// End of onContextItemSelected()

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Podcast27083_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Inflates the options menu. When shareVisible is set the share action is always shown with
	 * its icon, otherwise it is removed. The refresh item is kept only when needsRefresh is set,
	 * and it is captured so a deferred spinner can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * goto_current_track opens the episode screen at the service's current index, or shows a toast
	 * when there is none. Refresh saves the scroll position and expands the playlist again. The
	 * repeat items need a playlist and otherwise fall to super. Share builds its text from the
	 * service's now-playing title and url, or from the playlist's current item.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (isCurrentPlaylist && currentTrackIndex != -1) {
						Intent intent = new Intent(this, Podcast27083_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast27083_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.refresh:
				saveState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getCurrentTitle();
					// A title equal to the no_track string is left out, leaving only the url.
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}
				// With nothing to share, the text falls back to the app title inside listening_to.
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppUtils.getTitle(this, accentColor)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only with both service and playlist present and both describing the same logical
	 * playlist; AudioServiceReceiver and the prev and next buttons depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {

		return (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * goto_current_track is visible only while the service holds this playlist with a current
	 * index; supportInvalidateOptionsMenu re-runs this.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		final MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);

		if (gotoCurrentTrackMenuItem != null) {
			boolean showItem = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrackIndex != -1) {
					showItem = true;
				}
			}
			gotoCurrentTrackMenuItem.setVisible(showItem);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets up the list and restores saved state, and reads the autoplay index from the launch
	 * intent. When the manager is not already loading, an expandable playlist is requested from
	 * it, while a fixed one is built from the resource arrays and shown at once. When the manager
	 * is already loading, only the flags are worked out, with the spinner shown if it is
	 * expanding, and the playlist arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast27083_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean(ShowingTrackInfo);
			restoringTrackInfo = trackInfoShowing;
			// Restores lastBadUri so isNewUri keeps skipping the same live uri after recreation.
			lastBadUri = savedInstanceState.getString(LastBad7Html);

			pendingTrackItem = savedInstanceState.getParcelable(GettingTrackInfo);
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(StatusText);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			needsRefresh = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Podcast27083_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27083_track_types,
					R.array.Podcast27083_track_files);

			if (playlistExpandable) {

				needsRefresh = true;

				// The cached playlist file may be up to a day old; when track info is being
				// restored, 0 is passed instead.
				long maxAgeInMillis = DateUtils.DAY_IN_MILLIS;
				if (restoringTrackInfo) {
					maxAgeInMillis = 0;
				}
				loadPlaylist(maxAgeInMillis);

			}
			else {

				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Podcast27083/podcast_playlist_7";
				builder = builder.withResources(Podcast27083.this, R.array.Podcast27083_track_files, R.array.Podcast27083_track_titles,
						R.array.Podcast27083_track_descriptions, R.array.Podcast27083_track_types);
				builder.advanceMode = Playlist.AdvancePolicy.MANUAL;
				builder.order = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClass = "com.mivorio.dev626263.app689520.Podcast27083_Episode";
				playlist = builder.build();
				updateList();
			}

		}	// End of if (!isPlaylistManagerLoading())
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27083_track_types,
						R.array.Podcast27083_track_files);
				// Only a fresh start works this out here; a recreated activity already took the
				// flag from the bundle.
				needsRefresh = playlistExpandable;
			}
			if (Podcast27083_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}	// End of if (isPlaylistManagerLoading())

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHelper.loadInlineAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

	}	// End of onCreate()

	/**
	 * Binds the audio service with a START request unless a binding is live or pending. The cache
	 * service is started and then bound, so it keeps running beyond the binding; when already
	 * bound, its cache files are selected again. Each receiver is registered only when null, and
	 * onStop sets them back to null, so each start registers them once.
	 */
	@Override
	public void onStart() {

		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCache != null) {
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.startMergeAndDelete("Podcast27083_cache.dat");
		}

		IntentFilter filter;

		if (audioCacheReceiver == null) {

			filter = new IntentFilter("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {

			filter = new IntentFilter("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {

			filter = new IntentFilter("com.mivorio.dev626263.app689520.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev626263.app689520.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {

			filter = new IntentFilter("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

	}	// End of onStart()

	/**
	 * Sends LOAD for the JSON file with the given maximum age in milliseconds; the manager replies
	 * with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(final long cacheMaxAgeInMilliSeconds) {

		Intent intent = new Intent("com.mivorio.dev626263.app689520.Podcast27083.PlaylistManager.action.LOAD", null,
				this, Podcast27083_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME", "Podcast27083_playlist.json");
		intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeInMilliSeconds);
		startService(intent);

	}	// End of loadPlaylist()

	/**
	 * For an expandable playlist the manager's stored status decides the refresh: EXPANDED expands
	 * again, SAVED reloads the file with a day's maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHelper.resume();
			PlaylistStatus status = Podcast27083_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}	// End of onResume()

	@Override
	public void onPause() {
		super.onPause();

		// Save current list location
		saveState();

		retainingInstance = false;

	}	// End of onPause()

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration instance is being handed out; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then cancels the refresh
	 * task and unbinds the audio service. The adapter drops the cache before the cache state is
	 * saved and the cache service unbound, and all four receivers are unregistered. Cached views
	 * are cleared and the spinner stopped.
	 */
	@Override
	public void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Podcast27083_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// A binding still pending is unbound too, since bindService already registered the
		// connection.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((CacheSnapshot) null);
		}

		// Runs before audioCache is set to null below, so the bound service's state can still be
		// saved.
		AudioCacheService.saveCacheIfNeeded(this, audioCache);

		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCache = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;

		stopRefreshProgress();
	}	// End of onStop()

	/**
	 * Cancels any running info fetch so its listener does not act on a destroyed activity, and
	 * drops the service reference kept past onServiceDisconnected.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the track-info fields, flags and status text. The dialog's scroll offset is read from
	 * the live view only while it shows; otherwise the key is absent and onCreate reads the
	 * default 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(GettingTrackInfo, pendingTrackItem);
		}
		outState.putString(LastBad7Html, lastBadUri);

		outState.putBoolean(ShowingTrackInfo, trackInfoShowing);
		if (trackInfoShowing) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TrackInfoScrollY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);

		outState.putBoolean(StartProgressWhenActionReady, refreshInProgress);
		outState.putBoolean(NeedRefreshAction, needsRefresh);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);

		outState.putString(StatusText, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}	// End of onRestoreInstanceState()

	/**
	 * Transport and indicator buttons. Play hands the playlist to the service and starts its
	 * current index. Prev and next go through the service while it plays this playlist, otherwise
	 * they move the playlist's own index and redraw. The repeat indicator cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF with a toast.
	 */
	@Override
	public void onClick(final View origin) {
		if (origin != null) {
			Intent intent = null;
			int resId = -1;
			switch (origin.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						intent = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						int trackIndex = 0;
						if (playlist != null) {
							// A playlist with no current track gives -1, which is sent unchanged;
							// with no playlist index 0 is sent.
							trackIndex = playlist.getCurrentIndex();
						}
						intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
						startService(intent);
						String eventName = getEventName();
						String activityName = getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getPrevAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previousTrack();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Only the message id is chosen; the order itself does not change.
					if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
						resId = R.string.audio_shuffle_is_on;
					}
					else {
						resId = R.string.audio_shuffle_is_off;
					}
					getString(resId);
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
					}
					break;
			}

		}
	}	// End of onClick()

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
	 * the named preferences file. Text is shown only when non-empty, so the options-menu calls,
	 * which pass null, are silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev626263.app689520.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}	// End of setRepeatMode()

	/**
	 * Runs before each show of a managed dialog. For TRACK_INFO it copies the fields into
	 * trackInfoView, showing each optional section with its heading and divider only when its text
	 * is non-empty, and using track_has_no_title for an empty title. For GET_TRACK_INFO it starts
	 * the fetch that suits the item.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until after the pending layout pass;
							// scrolling an un-laid-out ScrollView would clamp the offset to 0.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}

		}	// End of if (id == TRACK_INFO_DIALOG)
		else if (id == GET_TRACK_INFO_DIALOG) {

			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch listener stats only when the uri differs from lastBadUri.
				// Otherwise the dialog opens at once with empty stats.
				if (item.source.isLive()) {
					if (isNewUri(item.url)) {
						pendingTrackItem = item;
						MetadataFetchTask statsTask = new MetadataFetchTask(new Podcast27083_StatsListener(this, item));
						trackInfoTask = statsTask;
						statsTask.execute(item.url);
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}

				// Assets are read from the opened file descriptor and other items from their url;
				// both report to the same listener.
				pendingTrackItem = item;
				// The callback runs on the main thread once the task has read the tags.
				TrackInfoCallback fetchListener = new Podcast27083_TrackInfoListener(this, item);

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fetchListener);
					trackInfoTask = assetTask;
					try {
						String location = item.url;
						String folder = playlist.audioFolder;
						// Folder "audio" and url "ep1.mp3" give "audio/ep1.mp3"; a null or empty
						// folder uses the url alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Podcast27083_InfoFallback(this, item));
						}
						return;
					}
				}

				ChannelInfoTask urlTask = new ChannelInfoTask(fetchListener);
				trackInfoTask = urlTask;
				urlTask.execute(item.url);
				return;
			}

			// With no pending item, such as after a cancel, the failure runnable is posted
			// instead.
			if (mainHandler != null) {
				mainHandler.post(new Podcast27083_InfoFailure(this));
			}

		}
	}	// End of onPrepareDialog()

	/**
	 * Managed dialogs are created once and reused until removeDialog, and onPrepareDialog
	 * refreshes their content on each show. The info layout is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it. Cancelling the progress dialog cancels
	 * the fetch and removes the dialog so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						});
				dialog = builder.create();
				break;
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no task running the cancel does nothing further.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private CacheServiceConnection cacheServiceConnection = new CacheServiceConnection();

	/**
	 * On connect it selects the shared cache file and merges this module's file, activates the
	 * service when it plays this playlist, gives the adapter the cache and recomputes statuses. On
	 * disconnect it clears the bound flag, the snapshot and the adapter's cache, while audioCache
	 * keeps its value until onStop.
	 */
	private class CacheServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(final ComponentName arg0, final IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.startMergeAndDelete("Podcast27083_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))  {
				audioService.setActive(true);	// Start the audio cache too.
			}

			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCache);
			}

			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) {
				cacheRefreshTask.execute();
			}

		}	// End of onServiceConnected()

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioCacheBound = false;
			cacheSnapshot = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((CacheSnapshot) null);
			}	// End of if (adapter != null)
		}

	}	// End of CacheServiceConnection

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	// End of onBackPressed()

	@Override
	protected void onUserLeaveHint() {
	}

	private CacheSnapshot cacheSnapshot;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int titleAndIconColor) {
		// -1 means no colour was found, so the previous toolbar colour is kept.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
		}
	}

	/**
	 * Loads the inline ad into contentAdLayout again once the base class reports a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ActivityHelper.loadInlineAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

}
