/*
 * Shows a podcast episode list and drives playback and download of its entries through two bound
 * services: AudioService plays tracks, and AudioCacheService downloads them and keeps a status and
 * saved position for each URL. The playlist is built straight from resource arrays, or, when those
 * arrays describe an expandable list, it comes from Podcast27082_PlaylistManager, which loads or
 * expands it in a service and reports back by local broadcast. onStart binds both services and
 * registers four receivers, and onStop saves, unbinds and unregisters them, so the service fields
 * can be null outside that span. CacheStatusTask brings cache statuses in step with the player,
 * while the row menu, options menu and player buttons turn user choices into service intents.
 */
package com.mivorio.dev626263.app689520;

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
 * The activity passes itself three times to the EpisodeAdapter constructor, so row taps reach
 * onItemClick and long presses reach onCreateItemMenu. As View.OnClickListener it also handles the
 * player buttons in onClick.
 */
public class Podcast27082 extends MivorioActivity
	implements
		View.OnClickListener,
		RecyclerListeners.ItemClickListener,
		RecyclerListeners.ItemMenuListener,
		EpisodeAdapter.AdapterCallback,
		EpisodeAdapter.AdapterContextListener
{
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause; nothing
	 * else in this class reads or writes it.
	 */
	private boolean configurationChanging;
	/**
	 * Requests playback of track 0 when there is no explicit index. onCreate sets it to false, and
	 * the same two places that consume autoPlayTrack reset it.
	 */
	private boolean autoPlayPending;
	/**
	 * Index taken from the AutoPlayTrack extra in onCreate, where -1 means none. Whichever comes
	 * first consumes it and resets it to -1: the audio service connecting (which plays it
	 * unconditionally), or refreshEpisodeList running with both playlist and service present
	 * (which plays it only in some player states).
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the resource arrays describe a playlist that needs expanding. In that case the
	 * list comes from the manager service, is saved in onStop and is reloaded or re-expanded in
	 * onRestart. The value is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu. It is restored from the saved state and is set
	 * when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * A spinner request made before the refresh menu item existed; onCreateOptionsMenu starts the
	 * spinner once the item is found. The flag is saved across rotation.
	 */
	private boolean startProgressWhenReady;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private CacheSnapshot cacheSnapshot;
	private CacheStatusTask cacheStatusTask;
	/**
	 * A single Toast reused by setMyToastText, so quick repeated messages replace the shown text
	 * instead of queueing one toast after another.
	 */
	private Toast toast = null;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Playlist playlist;
	/**
	 * Both service references are filled in by the ServiceConnection callbacks. onStop clears
	 * cacheService and onDestroy clears audioService, so every use elsewhere checks for null
	 * first.
	 */
	private AudioCacheService cacheService;
	private AudioService audioService;
	private boolean audioBound = false;
	/**
	 * Marks a bindService call whose connection has not arrived yet. onStart uses it to avoid
	 * binding twice, and onStop still unbinds while it is set.
	 */
	private boolean audioBindPending = false;
	private boolean cacheBound;
	/**
	 * Plays the same role for the cache service as audioBindPending does for the audio service.
	 */
	private boolean cacheBindPending;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Static, so every instance of the activity shares it. It is checked before the download
	 * entries are added to a row's context menu.
	 */
	private static boolean downloadEnabled = true;
	private int lastTrackPosition = -536870913;
	private int lastSeekPosition = -536870913;
	private int toolbarColor;
	/**
	 * The value -1 means not yet resolved, and onCreate then fills in the accent color. The value
	 * goes to AppUtils.getTitle when building the fallback share text.
	 */
	int themeColor = -1;
	private TextView currentTimeView;
	private MenuItem refreshItem;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Phase flag for timeBlinker: each run shows the label when the flag is true and hides it when
	 * false, then flips the flag, so consecutive runs alternate.
	 */
	private boolean timeBlinkVisible = false;
	// Toggles the visibility of the current time view
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The label is looked up lazily elsewhere and is null until then, so a run before that
			// lookup does nothing, not even flipping the phase.
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Gates for context-menu groups 1, 2 and 3 (ringtone, notification sound and alarm). They
	 * start false, and only these declarations assign them in this class.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates both adding the group 4 share entry to a row menu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean shareAllowed = true;
	/**
	 * When true, the toolbar share action is pinned with an icon; when false, the item is removed
	 * from the inflated menu.
	 */
	private boolean shareItemVisible = true;
	/**
	 * Static, so it is shared by all instances; isParentReachable asks it with this activity and
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * The last error text shown in the title view. It is saved and restored so that a rotation
	 * shows it again.
	 */
	private String statusText;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent with flags 0. Because the platform treats
	 * pending intents that differ only in extras as one, with the same request code an older
	 * pending intent's extras would be reused. Callers therefore pass a fresh code from
	 * RequestCodes.next().
	 */
	static PendingIntent buildPlayPendingIntent(Context ctx, Playlist playlist, int trackIndex, String trackName, int subRequestCode)
	{
		Intent startIntent = buildPlayIntent(ctx, playlist, trackIndex, trackName);
		PendingIntent pendingIntent = PendingIntent.getService(
				ctx, subRequestCode, startIntent, 0);
		return pendingIntent;
	}

	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
	 * playlist id when there is a playlist, the manager prefix and an optional title. It also
	 * nests a PendingIntent that asks Podcast27082_PlaylistManager to load
	 * Podcast27082_playlist.json, so whoever fires the play intent hands the service a way to
	 * obtain the list itself.
	 */
	private static Intent buildPlayIntent(Context ctx, Playlist playlist, int trackIndex, String trackName)
	{
		Intent intent = new Intent(
			"com.mivorio.dev626263.app689520.audio.action.PLAY", null, ctx, AudioService.class);
		intent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra(
			"com.mivorio.dev626263.app689520.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast27082_PlaylistManager.getPrefix());
        // A null or empty title leaves the TITLE extra absent rather than set to an empty string.
        if (trackName != null && !trackName.isEmpty())
        {
            intent.putExtra("com.mivorio.dev626263.app689520.extra.TITLE", trackName);
        }

		Intent playlistLoadIntent = Podcast27082_PlaylistManager.createLoadIntent(ctx,
				"Podcast27082_playlist.json");
		// The nested load PendingIntent also needs its own request code, for the same reason
		// buildPlayPendingIntent does.
		int requestCode = RequestCodes.next();
		PendingIntent playlistLoadPendingIntent = PendingIntent.getService(ctx, requestCode,
				playlistLoadIntent, 0);
		intent.putExtra(
			"com.mivorio.dev626263.app689520.extra.PLAYLIST_LOAD_INTENT",
			playlistLoadPendingIntent);

		return intent;
	}

	/**
	 * When the connection arrives there are three cases. If the service has no playlist or an
	 * empty one, it adopts this activity's playlist. If it already holds the same playlist, the
	 * activity switches to the service's instance, so both share one object and the adapter
	 * redraws from it. If it holds a different non-empty playlist, that list is left alone.
	 */
	private ServiceConnection audioConnection =
		new ServiceConnection ()
		{
			@Override
			public void onServiceConnected(
				ComponentName componentName, IBinder binder)
			{
				ServiceBinder audioBinder = (ServiceBinder)binder;
				audioService = (AudioService)audioBinder.serviceReference.get();
				audioBound = true;
				if (playlist != null && audioService != null)
				{
					// Ensure our playlist is used by service
					Playlist audioPlaylist = audioService.getPlaylist();
					// Worked case: a service started fresh returns null or size 0 here, so it
					// receives this playlist along with player type 2 and is marked active.
					if (audioPlaylist == null || audioPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					else if (playlist.isSamePlaylist(audioPlaylist))
					{
						// From here on, index and state changes made by the service are visible
						// through the playlist field without copying.
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						// Update the adapter's data
						EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}

					// Re-syncs cache row statuses against the newly reachable player state. onStop
					// cancels this task.
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null)
					{
						cacheStatusTask.execute();
					}

					// Here an explicit auto-play index is played without the player-state checks
					// that refreshEpisodeList applies, and track 0 is played when only
					// autoPlayPending is set.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
				// Rebuilds the options menu so that goto_current_track visibility reflects the
				// newly bound service.
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(
				ComponentName componentName)
			{
				audioBound = false;
			}
		};
	private ServiceConnection cacheConnection =
		new ServiceConnection ()
		{
			@Override
			public void onServiceConnected(
				ComponentName componentName, IBinder binder)
			{
				ServiceBinder cacheBinder = (ServiceBinder)binder;
				cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
				cacheBound = true;
				// Points the service at the shared audio_cache.dat and then hands
				// Podcast27082_cache.dat to startMergeAndDelete. onStart repeats both calls when
				// the service is already bound.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.startMergeAndDelete("Podcast27082_cache.dat");
				// Reactivates the player when it is already playing this activity's list,
				// mirroring the same-playlist case in audioConnection.
				if (audioService != null && playlist != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						audioService.setActive(true);
					}
				}
                // Update the adapter's data
                EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                // The adapter draws each row's download state from the cache service, so it
                // receives the service as soon as the service is bound.
                if (adapter != null)
				{
					adapter.setCacheService(cacheService);
				}
				// The cache map is now reachable, so its statuses are brought in step with the
				// player.
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null)
				{
					cacheStatusTask.execute();
				}
			}

			@Override
			public void onServiceDisconnected(
				ComponentName componentName)
			{
				// Dropping the snapshot and the adapter's reference keeps rows from reading a
				// service that is gone; onStop does the same before it unbinds.
				cacheBound = false;
				cacheSnapshot = null;
				// Update the adapter's data
                EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                if (adapter != null)
				{
					adapter.setCacheService(null);
				}
			}
		};
	/**
	 * Copies the service's playback position into the seek bar and time label, then reposts itself
	 * after 1000 ms while the service is playing. The loop therefore stops on its own once
	 * playback stops, and it also returns early while seekBar is null, which is how onStop leaves
	 * it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
			{
				return;
			}
			int pos = audioService.getCurrentPosition();
			// A position of -1 from the service is shown as 0:00 in the label instead of being
			// formatted.
			if (pos != -1)
			{
				seekBar.setProgress(pos);

				TextView timeText = currentTimeView;
				// The label is looked up on first use and cached in currentTimeView, which the
				// POSITION_CHANGED handler also fills.
				if (timeText == null)
				{
					currentTimeView = (TextView)findViewById(R.id.time_current);
					timeText = currentTimeView;
				}
				if (timeText != null)
				{
					timeText.setText(TimeFormatter.formatTime(pos));
				}
			}
			else
			{
				seekBar.setProgress(pos);

				TextView timeText = currentTimeView;
				if (timeText == null)
				{
					currentTimeView = (TextView)findViewById(R.id.time_current);
					timeText = currentTimeView;
				}
				if (timeText != null)
				{
					timeText.setText("0:00");
				}
			}

			// The repost is what keeps the one-second refresh going.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Applies the repeat mode to the service and the playlist, then persists it by enum name under
	 * REPEAT_MODE. The toast is shown only for a non-empty message; the options menu passes null
	 * for silent changes, and the repeat indicator passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// This writes to the SoundBoardActivity preferences file, not to this activity's own
		// preferences, so the stored mode is shared with whatever else reads that file. commit()
		// writes synchronously.
		SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev626263.app689520.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Commit the edits
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			setMyToastText(message);
		}
	}

	/**
	 * Ignores a null or empty message. The Toast is created once with empty text, and later calls
	 * just replace its text and show it again.
	 */
	private void setMyToastText(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The OK and Cancel buttons share clickListener, which tells them apart through its which
	 * argument. Back or an outside tap goes to onCancelListener instead, so callers must reset
	 * their state in both listeners.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast27082_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Lowercases "Podcast" and appends the suffix, giving "podcast_event".
	 */
	private static String buildEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * The URI for which live stats are not fetched, as checked by isNewUri. It is restored from
	 * and saved to the LastBad7Html key, and volatile makes writes from other threads visible.
	 */
	volatile String lastBadUri;

	/**
	 * Track-info dialog state is held in fields and written in onSaveInstanceState, so that after
	 * rotation the dialog can be refilled with the same texts and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. While it is non-null, onSaveInstanceState saves it,
	 * and onCreate then treats a fetch as pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task, of any of the three info task types. It is cancelled in onDestroy
	 * and when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * False for null, so an item without a URI never starts a stats fetch; otherwise true unless
	 * the URI equals lastBadUri.
	 */
	private boolean isNewUri(String url)
	{
		if (url == null)
		{
			return false;
		}
		return !url.equals(lastBadUri);
	}

	/**
	 * Built during construction, so it is tied to the main thread's looper, and runnables posted
	 * to it run where views may be touched.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Called with fetched stats, possibly ListenerStats.empty(), when a fetch ends. It first
	 * clears the task and item so a later save no longer records a pending fetch, then does all
	 * view work through mainHandler on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler == null)
		{
			return;
		}

		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Closes the spinner that was shown while fetching before the info dialog opens.
				removeDialog(DIALOG_PROGRESS_SPINNER);
				// The stats are compared with ListenerStats.empty() by identity. Worked case: an
				// item titled "Show" whose stats carry the title "Live set" gets a dialog title of
				// "Show", two line breaks, then "Live set".
				if (info != null && info != ListenerStats.empty())
				{
					String newLine = System.getProperty("line.separator");
					if (info.getTitle().length() > 0)
					{
						trackInfoTitle = item.title + newLine + newLine + info.getTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// A nonzero online value selects the online text, and four more lines follow
					// with current and unique listeners, peak, maximum and bitrate, each separated
					// by the platform line separator.
					trackInfoShoutcast =
						getString(
							info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
					trackInfoShoutcast += newLine +
						getString(
							R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners) +
						newLine +
						getString(R.string.metadata_peak_listeners, info.peakListeners) +
						newLine +
						getString(R.string.metadata_max_listeners, info.maxListeners) +
						newLine +
						getString(R.string.metadata_bitrate, info.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are cleared so that onPrepareDialog hides those sections
				// for this kind of info.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// The scroll position is reset, so the description of a new item opens at its top
				// rather than at an offset saved for an older one.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// showDialog runs onPrepareDialog, which copies these fields into the dialog's
				// views.
				showDialog(DIALOG_TRACK_INFO);
				isNewUri(item.url);
			}
		});
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog; the track-info fetch is started when
	 * the progress dialog (id 3) is prepared.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_SPINNER = 3;

	/**
	 * Formats "title (album, artist, date) url" and wraps it in the listening_to string, dropping
	 * the missing parts. Worked case: title "Ep 1", no album, author "Ann", no date and url "u"
	 * give "Ep 1 (Ann) u". Without a title only the URL is used, and with neither the argument is
	 * empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.author;
				String date = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The brackets are added only when at least one of album, artist or date is
				// present; a title alone is followed directly by the URL.
				if (hasAlbum || hasArtist || hasDate)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasDate)
						{
							// Dates go through DateParser and are shown abbreviated, date only, in
							// the device's locale format.
							Date d = DateParser.parse(date);
							title += ", " +
								DateUtils.formatDateTime(
									this, d.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasDate)
						{
							Date d = DateParser.parse(date);
							title += ", " +
								DateUtils.formatDateTime(
									this, d.getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasDate)
					{
						Date d = DateParser.parse(date);
						title +=
							DateUtils.formatDateTime(
								this, d.getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}

				// The title is non-empty at this point, so a single space separates it from the
				// URL.
				if (title.length() > 0)
				{
					s = title + " ";
				}
				s += item.url;
			}
			else
			{
				// Without a title, only a non-empty URL is used, and otherwise the formatted text
				// is empty.
				String uri = item.url;
				if (uri != null && uri.length() > 0)
				{
					s = item.url;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Checks run in this order, each stopping with a toast: external storage mounted, playlist
	 * present, valid index, item not a live stream, and telephony present when a ringtone is
	 * requested. The work itself is handed to SetRingtoneService along with the item, the
	 * playlist's audio folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}
			if (item != null)
			{
				// A live stream has no file that could be copied, so all three sound types are
				// refused for it.
				if (item.source.isLive())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(ringtoneType)),
						Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone type needs telephony; notification and alarm sounds are still
				// allowed on devices whose phone type is PHONE_TYPE_NONE.
				if (!hasTelephony())
				{
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_ringtone_on_wifi),
							Toast.LENGTH_LONG).show();
						return;
					}
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev626263.app689520.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev626263.app689520.SetRingtoneService.AUDIO_FOLDER",
					playlist.audioFolder);
				intent.putExtra("com.mivorio.dev626263.app689520.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display labels. Any other value throws
	 * IllegalArgumentException, and this class only ever passes those three constants.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
			// Reached only for a type outside the three constants, which
			// ensureStorageAndSetRingtone and onRequestPermissionsResult never pass.
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * Returns true for items handled here and defers to the superclass for the rest. The repeat
	 * items also defer when there is no playlist, and both shuffle items always defer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = true; // default is we handled it

		switch (item.getItemId())
		{
			// Opens the episode screen only when the service is playing this list and the list has
			// a current index; otherwise a no_current_track toast is shown.
			case R.id.goto_current_track:
			{
				boolean pushed = false;
				if (playlist != null && audioService != null)
				{
					boolean playingRightList = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (playingRightList && currentTrackIndex != -1)
					{
						Intent intent = new Intent(this, Podcast27082_Episode.class);
						// Allow start even if already running
						int flags = intent.getFlags();
						// CLEAR_TOP brings back an episode screen already on the stack instead of
						// stacking a second one.
						intent.setFlags(flags | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						// The episode activity receives the list through the manager's static
						// loaded-playlist slot rather than as an intent extra.
						Podcast27082_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						pushed = true;
					}
				}
				if (!pushed)
				{
					Toast.makeText(
						this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences:
			{
				// Launch Preferences activity
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				break;
			}
			// Each repeat item calls setRepeatMode with a null message, so the change is persisted
			// without a toast.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					retval = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					retval = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					retval = super.onOptionsItemSelected(item);
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
				retval = super.onOptionsItemSelected(item);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
				retval = super.onOptionsItemSelected(item);
				break;
			}
			// Share text is chosen in priority order: the service's current title (unless it
			// equals the no_track placeholder) plus its item URL, then the playlist's current
			// item, then a line naming the app.
			case R.id.share:
			{
				String txt = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					// Share what is playing now
					String title = audioService.getCurrentTitle();
					// The no_track string is the service's placeholder title, so it is not shared
					// as if it were a real title.
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						txt = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (txt.length() > 0)
						{
							txt += " ";
						}
						txt += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used only when the service has no current track but the playlist still has a
					// current index.
					txt = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Empty text at this point means neither source produced anything.
				if (txt.length() == 0)
				{
					// Build text that describes our app
					txt = getString(R.string.listening_to, AppUtils.getTitle(this, themeColor));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, txt);
				startActivity(sharingIntent);
				break;
			}
			// Sends the stop action to the service's own class, so it stops whatever is playing
			// even when that is another playlist.
			case R.id.stop:
			{
				// We stop whatever is active which might not be this playlist
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Saves the scroll position first, then rebuilds the list from resources through
			// expandPlaylist, which also starts the spinner.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				String eventName = buildEventName();
				String label = getActivityTitleForAnalytics();
				break;
			}
			default:
			{
				retval = super.onOptionsItemSelected(item);
				break;
			}
		}
		return retval;
	}

	/**
	 * Keys in this activity's private preferences. saveListPosition writes all three, and
	 * restoreListPosition reads back only LIST_INDEX.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";

	/**
	 * The first call creates the adapter and later calls only swap its data; the saved scroll
	 * position is then restored. A pending auto-play is consumed only when both playlist and
	 * service exist, and it plays only in the player states checked below.
	 */
	private void refreshEpisodeList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and reused, so later playlist loads only call setPlaylist.
		if (recyclerView.getAdapter() == null)
		{
			EpisodeAdapter episodeAdapter = new EpisodeAdapter(
				this, this, this, playlist, cacheService,
				R.layout.podcast_list_row_podcast27082);
			recyclerView.setAdapter(episodeAdapter);
		}
		else
		{
			// Update adapter data
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				// A null cache service is not pushed here, so the adapter keeps whatever service
				// it already had.
				if (cacheService != null)
				{
					adapter.setCacheService(cacheService);
				}
			}
		}

		// Scrolls to the LIST_INDEX saved by saveListPosition, or to the top when nothing was
		// saved.
		restoreListPosition();

		// An auto-play request is dropped without playing unless the service is preparing, or is
		// paused on another playlist. Worked case: service paused on this same list, so nothing
		// plays and autoPlayTrack becomes -1.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingRightList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
				   (audioService.isPaused() && !playingRightList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playingRightList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() ||
					(audioService.isPaused() && !playingRightList))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Resolves the play order from the playlist if there is one, otherwise from the service,
	 * otherwise SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getPlaybackOrder();
			}
			else
			{
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returns the class names in the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A missing key yields 0, which scrolls the list to its top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// With a changed playlist length, a stored index past the end is still passed to
			// scrollToPosition as-is.
			int listIndex = settings.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row. When none is fully visible,
	 * findFirstCompletelyVisibleItemPosition returns -1 and 0 is stored. It also stores the
	 * playlist's state name and current index, and commit() writes synchronously.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1)
			{
				firstItem = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, firstItem);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.state.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The order matters: the broadcast manager and the recycler must exist before any
	 * refreshEpisodeList or playlist broadcast, and the saved fields are restored before the
	 * playlist source is chosen because the load age depends on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// onStart registers its receivers through this manager, so it has to be set before onStart
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast27082_activity_title);

		// refreshEpisodeList returns early without a recycler view, so the view is set up before
		// any playlist is built.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance, and only while the field still holds its -1 default.
		if (themeColor == -1)
		{
			themeColor = AppUtils.getAccentColor(this);
		}

		boolean showTrackInfoNow = false;

		// Restores the track-info texts, the lastBadUri key and the spinner and refresh flags
		// saved by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending fetch item later forces a load age of 0 below.
			if (trackInfoItem != null)
			{
				showTrackInfoNow = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved error is shown again, which also stores it back into statusText.
			if (statusText != null)
			{
				showStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Read from each launch intent, with -1 when the extra is missing; it is consumed
			// later by a service connection or by refreshEpisodeList.
			autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable list is loaded from the manager's
		// file and a plain list is built here from the four resource arrays. When it is already
		// loading, the result arrives later through PlaylistManagerReceiver.
		if (!Podcast27082_PlaylistManager.isLoading(this))
		{
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Podcast27082_track_types,
					R.array.Podcast27082_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, well inside int
				// range. It is passed as the MAX_AGE_MILLISECS extra.
				final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
				long maxAgeMillis = ONE_DAY_MILLIS;
				// If a track-info dialog is showing or a fetch is pending, the age becomes 0
				// instead of one day.
				if (showingTrackInfo || showTrackInfoNow)
				{
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// The name and settings here match the empty playlist that expandPlaylist
				// registers, so lists from either path carry the same identity and options.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Podcast27082" + "/" + "podcast_playlist_6";
				builder = builder.withResources(this,
					R.array.Podcast27082_track_files,
					R.array.Podcast27082_track_titles,
					R.array.Podcast27082_track_descriptions,
					R.array.Podcast27082_track_types);
				// Manual advance, order from getShuffleMode, and repeat off. While the playlist
				// field is still null, getShuffleMode falls back to the service or to SEQUENTIAL.
				builder.advanceMode = Playlist.AdvancePolicy.MANUAL;
				builder.order = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClass = "com.mivorio.dev626263.app689520.Podcast27082_Episode";
				playlist = builder.build();

				refreshEpisodeList();
			}
		}
		else
		{
			// Without saved state the flags are recomputed from resources; with saved state they
			// were already restored above.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Podcast27082_track_types,
						R.array.Podcast27082_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner again for an expansion already running in the manager, for example
			// one that was still going across a rotation.
			if (Podcast27082_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		ActivityHelper.loadInlineAd(this, linearLayout);

		// The rotation is read once here; -1 remains when there is no default display.
		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Written only in onCreate, and stays -1 when no display was found.
	 */
	private int displayRotation = -1;

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		ActivityHelper.loadInlineAd(this, linearLayout);
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the activity goes away.
	 * Service unbinding itself happens in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Asks the manager to read Podcast27082_playlist.json with the given maximum age. The result
	 * arrives as PLAYLIST_LOADED, which installs the list, or as PLAYLIST_NOT_LOADED, which falls
	 * back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent =
			new Intent
			(
				"com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.action.LOAD",
				null, this, Podcast27082_PlaylistManager.class
			);
		loadIntent.putExtra
		(
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME",
			"Podcast27082_playlist.json"
		);
		loadIntent.putExtra
		(
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis
		);
		startService(loadIntent);
	}

	/**
	 * Registers an empty playlist with the same name and settings as the resource-built one as the
	 * manager's loaded list, passes the four resource array ids, and asks for the result to be
	 * saved. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, later stops the spinner started
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
			new Intent
			(
				"com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast27082_PlaylistManager.class
			);

		// Store a new empty playlist as the loaded playlist for the expansion
		Playlist.Builder builder = new Playlist.Builder(this);
		// This is the same name used in onCreate, so the expanded list is seen as the same
		// playlist as a resource-built or loaded one.
		builder.name = "Podcast27082" + "/" + "podcast_playlist_6";
		builder.advanceMode = Playlist.AdvancePolicy.MANUAL;
		builder.order = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClass = "com.mivorio.dev626263.app689520.Podcast27082_Episode";
		Podcast27082_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra(
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27082_track_files);
		expandIntent.putExtra(
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27082_track_titles);
		expandIntent.putExtra(
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast27082_track_descriptions);
		expandIntent.putExtra(
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27082_track_types);
		expandIntent.putExtra(
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME", "Podcast27082_playlist.json");
		// The manager saves the result itself, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist the way the PLAYLIST_LOADED handler does.
		expandIntent.putExtra(
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// If the menu is not built yet, this only records the request for onCreateOptionsMenu.
		startRefreshSpinner();
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean isReachable = parentChecker.isReachable(this, "material");
		return isReachable;
	}

	/**
	 * Saves the scroll position each time the screen leaves the foreground, and clears the
	 * configurationChanging flag.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		configurationChanging = false;
	}

	/**
	 * Builds managed dialogs, which the platform creates once per id and reuses; onPrepareDialog
	 * fills them before each show. Ids other than the two handled here go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its text views and scroll view.
				this.trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								// Both OK and cancel clear showingTrackInfo, so after that
								// onPrepareDialog leaves the views alone and a saved state no
								// longer marks the dialog as open.
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialogInterface)
								{
									showingTrackInfo = false;
								}
							})
						.create();
				break;
			}
			// An indeterminate spinner shown while track info is fetched; the fetch itself starts
			// when the dialog is prepared.
			case DIALOG_PROGRESS_SPINNER:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
					getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch, forgets the item and removes the dialog, so the next
				// showDialog builds a fresh spinner.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_PROGRESS_SPINNER);
							}
						}
					});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The track-info case copies each saved field into its section and hides empty sections
	 * together with their heading and divider. The spinner case starts the fetch for
	 * trackInfoItem, choosing among a live stats fetch, an asset fetch and a URL fetch.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
			{
				// Skipped once the dialog has been dismissed; trackInfoView is null until
				// onCreateDialog has inflated it.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)
						trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title falls back to the track_has_no_title string, so the title
						// section itself is never hidden.
						String value = trackInfoTitle;
						if (value == null || value.length() == 0)
						{
							value = getString(R.string.track_has_no_title);
						}
						textView.setText(value);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)
						trackInfoView.findViewById(R.id.artist_text);
					// Each optional section below follows the same pattern: heading, divider and
					// text are made visible with the value, or all three set to GONE when the
					// value is null or empty.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)
						trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)
						trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)
						trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)
						trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The description sits in a scroll view whose offset is restored from
							// trackInfoScrollY.
							final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted, so that the scroll runs after layout has measured the
								// new text; a scrollTo made before that would be clamped against
								// the old content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Showing the spinner with trackInfoItem set is what triggers a fetch, as group 6 in
			// onContextItemSelected does. Each task reports back to showTrackInfo through its
			// listener.
			case DIALOG_PROGRESS_SPINNER:
			{
				// With no item to fetch, the failure runnable is posted instead.
				if (trackInfoItem != null)
				{
					final AudioItem item = trackInfoItem;
					final String url = item.url;
					// Live items get listener stats from the stream URL, but only for a URI that
					// isNewUri accepts; otherwise the dialog shows right away with empty stats.
					if (item.source.isLive())
					{
						// URIs equal to lastBadUri, and null URIs, skip the network fetch and
						// show the info without stats.
						if (isNewUri(url))
						{
							trackInfoItem = item;
							MetadataFetchTask task = new MetadataFetchTask(new Podcast27082_StatsListener(this, item));
							trackInfoTask = task;
							task.execute(url);
						}
						else
						{
							// Display the info without fetching stats
							showTrackInfo(item, ListenerStats.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						final TrackInfoCallback infoListener = new Podcast27082_TrackInfoListener(this, item);
						// Bundled assets are read through an AssetFileDescriptor; any other item
						// is fetched by URL with ChannelInfoTask.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(infoListener);
							trackInfoTask = task;
							try
							{
								// Worked case: audio folder "audio" and item url "a.mp3" give the
								// asset path "audio/a.mp3". A null or empty folder leaves the URL
								// unchanged.
								String path = item.url;
								String folder = playlist.audioFolder;
								if (folder != null && !"".equals(folder))
								{
									path = folder + "/" + path;
								}
								// openFd throws IOException for a missing or compressed asset,
								// which is handled below.
								AssetFileDescriptor desc =
									getAssets().openFd(path);
								task.execute(desc);
							}
							catch (IOException e)
							{
								// On failure the fetch state is cleared and a fallback runnable is
								// posted, so the spinner does not stay up without a task.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Podcast27082_InfoFallback(this, item));
								}
							}
						}
						else
						{
							// The task is stored before execute, so a cancel from the spinner can
							// reach it.
							ChannelInfoTask task = new ChannelInfoTask(infoListener);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				}
				else
				{
					if (mainHandler != null)
					{
						mainHandler.post(new Podcast27082_InfoFailure(this));
					}
				}
				break;
			}
		}
	}

    /**
     * Every entry uses the row position as its item id and an action code as its group id, which
     * onContextItemSelected switches on. Without a cache service only the share entry is offered.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no entries at all, not even share.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Two branches follow. Downloadable, non-asset items not yet downloaded get download,
            // stream and live player controls; every other item gets play, player controls based
            // on the playlist's state, and delete when a download exists.
            if (cacheService != null)
            {
				// An item that is null, not downloadable, an asset, or already downloaded falls to
				// the second branch.
				if (item != null && item.isDownloadable() && !item.isAsset() &&
					!cacheService.isDownloaded(item.url))
				{
					if (downloadEnabled)
					{
						// Downloading is offered only when the status is none of QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING. Worked case: NONE or STOPPED offers
						// both download entries, while QUEUED offers neither.
						boolean allowDownload = false;
						if (cacheService != null)
						{
							CacheItem.CacheStatus status = cacheService.getStatus(item.url);
							allowDownload =
								status != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING;
						}
						if (allowDownload)
						{
							// Download-and-play is left out while the item is streaming; plain
							// download (group 12) is still offered in that case.
							if (cacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, position, 0,	// 11 == group id download and play
									R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0,	// 12 == group id download
								R.string.audio_context_menu_download);
						}
					}

					// Cancel is offered only while the download is in progress; a QUEUED item gets
					// no cancel entry.
					boolean cancelDownload =
						cacheService != null &&
						cacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING;
					if (cancelDownload)
					{
						menu.add(13, position, 0,	// 13 == group id cancel download
							R.string.audio_context_menu_cancel_download);
					}

					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean allowStream = false;
					if (cacheService != null)
					{
						CacheItem.CacheStatus status = cacheService.getStatus(item.url);
						allowStream =
							status != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING;
					}
					if (allowStream)
					{
						menu.add(14, position, 0,	// 14 == group id stream
							R.string.audio_context_menu_stream);
					}

					// A row counts as current only when the service holds this same playlist and
					// the row is the list's current index.
					boolean playingCurrent =
						audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(position);

					if (playingCurrent && audioService.isPlaying())
					{
						menu.add(16, position, 0,  // 16 == group id pause now
							R.string.audio_context_menu_pause);
					}

					// Stop and rewind need the current row to be playing or paused, and rewind
					// also needs a position past 0.
					if (playingCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, 0,  // 17 == group id stop now
							R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, position, 0,  // 18 == group id rewind now
								R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getPosition(item.url) > 0)
					{
						// For a row that is not playing, rewind is offered when the cache holds a
						// saved position past 0, so that the next play starts from the beginning.
						menu.add(18, position, 0,  // 18 == group id rewind not playing
							R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Same current-row test as above, but the controls below use the playlist's
					// stored state instead of asking the service.
					boolean playingCurrent =
						audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(position);

					// playlist.state is copied from the service by syncPlaylistWithService, so it
					// can lag behind the service between syncs.
					AudioService.PlaybackState playbackState = playlist.state;
	                // Play is offered on any row except the current one while it is Playing, so a
	                // paused or preparing current row can be played again.
	                if (!playingCurrent || playbackState != AudioService.PlaybackState.Playing)
	                {
	                    menu.add(15, position, 0,	// 15 == group id play
	                        R.string.audio_context_menu_play);
	                }

					// For the current row, pause is offered while Playing or Preparing, stop while
					// not Stopped, and rewind while the service position is past 0.
					if (playingCurrent)
					{
						if (playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, position, 0,  // 16 == group id pause now
								R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, position, 0,  // 17 == group id stop now
								R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, position, 0,  // 18 == group id rewind now
								R.string.audio_context_menu_rewind);
						}
					}
	                else if (cacheService.getPosition(item.url) > 0)
	                {
	                    menu.add(18, position, 0,  // 18 == group id rewind not playing
	                        R.string.audio_context_menu_rewind);
	                }

					// Delete is offered only for an item whose download the cache service reports
					// as complete.
					if (item != null && cacheService.isDownloaded(item.url))
					{
						menu.add(19, position, 0,  // 19 == group id delete cache item
							R.string.audio_context_menu_delete);
					}
				}
            }

            // Offered on every valid row while shareAllowed is set, in both branches and with or
            // without a cache service.
            if (shareAllowed)
            {
                // Offer share
                menu.add(4, position, 0,	// 4 == group id share
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row through the ad launch helper. The playlist goes
     * through the manager's static slot, and the intent carries the row index.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, which can come from a row no longer bound to an adapter position,
        // are ignored.
        if (position < 0)
        {
            return;
        }

        AdLaunchAction action;
        Intent intent;
        intent = new Intent(this, Podcast27082_Episode.class);

        // Allow start even if already running
        int flags = intent.getFlags();
        intent.setFlags(flags | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", position);
        // Set right before launching, so the episode screen reads this playlist and not whatever
        // list was stored there earlier.
        Podcast27082_PlaylistManager.setLoadedPlaylist(playlist);
        // ActivityHelper.launchAd receives the intent wrapped in an AdLaunchAction rather than
        // calling startActivity directly.
        action = new AdLaunchAction(this, intent);
        ActivityHelper.launchAd(this, action);
    }

    /**
     * Dispatches on the group id set in onCreateItemMenu and returns true for every group handled
     * here; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position set in onCreateItemMenu; -1 is passed to the
        // superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 first need the write-settings permission, then storage. Worked
                // case on API 23+ without write-settings: ensureSettingsPermission, the system
                // settings page, onActivityResult, ensureStorageAndSetRingtone, the storage
                // request, onRequestPermissionsResult, and finally setAsRingtone.
                case 1:
                {
                    // Set ringtone
                    if (ringtoneAllowed)
                    {
                        // Before API 23 canWriteSettings returns true, so only the storage
                        // permission is checked.
                        if (canWriteSettings())
                        {
                            ensureStorageAndSetRingtone(REQUEST_PERMISSION_WRITE_RINGTONE, position);
                        }
                        else
                        {
                            ensureSettingsPermission(REQUEST_PERMISSION_WRITE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case 2:
                {
                    // Set notification
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStorageAndSetRingtone(REQUEST_PERMISSION_WRITE_NOTIFICATION, position);
                        }
                        else
                        {
                            ensureSettingsPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case 3:
                {
                    // Set alarm
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStorageAndSetRingtone(REQUEST_PERMISSION_WRITE_ALARM, position);
                        }
                        else
                        {
                            ensureSettingsPermission(REQUEST_PERMISSION_WRITE_ALARM, position);
                        }
                    }
                    break;
                }
                // Shares the formatted text for the chosen row; the app-title fallback is used
                // only if that text is empty.
                case 4:
                {
                    // Share
                    if (shareAllowed)
                    {
                        Intent sharingIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String txt = buildNowPlayingText(audioItem);
                                if (txt.length() == 0)
                                {
                                    // Build text that describes our app
                                    txt = getString(R.string.listening_to, AppUtils.getTitle(this, themeColor));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, txt);
                            }
                            else
                            {
                                Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null)
                        {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                }
                // Records the item and shows the spinner; onPrepareDialog then starts the matching
                // fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_SPINNER);
                        }
                    }
                    break;
                }
                // Downloads the file and, once it is done, plays the row through a pending PLAY
                // intent. Live or non-downloadable items are ignored.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each download gets its own request code, so pending play intents for
                            // different rows stay distinct.
                            int subRequestCode = RequestCodes.next();
                            PendingIntent pendingIntent =
                                buildPlayPendingIntent(this, playlist, position, audioItem.title, subRequestCode);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is started directly.
                                // Otherwise the DOWNLOAD action is sent by intent, carrying the
                                // source URL, autoplay set to true and the pending play intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    // The application context names the component, so the started
                                    // service does not hold onto this activity.
                                    Intent startIntent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", audioItem.url);
                                    startIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }
                                String event = buildEventName();
                                String label = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download: the same two routes as group 11, with autoplay false and no
                // pending play intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                // The boolean argument is false here, as in CacheStatusTask's
                                // auto-download.
                                cacheService.requestDownload(audioItem.url, false);
                            } else {
                                Intent startIntent;
                                startIntent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", audioItem.url);
                                startIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; with none, nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Stream and play share one path: playTrack lets the service decide from the cache
                // state whether to stream or play a local file.
                case 14:
                case 15: {
                    // Play now
                    playTrack(position);
                    String event = buildEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the list the
                // service plays; a stale menu entry for another row does nothing.
                case 16: {
                    // Pause now
                    boolean playingRightList = false;
                    boolean playingCurrent = false;
                    if (audioService != null && playlist != null) {
                        playingRightList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingRightList && playlist.isCurrent(position)) {
                            playingCurrent = true;
                        }
                        // Player type 2 and the active flag are set on the service before the
                        // action is sent, as every other start path in this class does.
                        if (playingCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent startServiceIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startServiceIntent);
                        }
                    }
                    break;
                }
                // Stop follows the same current-row rule as pause, but sends the service's stop
                // action.
                case 17: {
                    // Stop now
                    boolean playingRightList = false;
                    boolean playingCurrent = false;
                    if (audioService != null && playlist != null) {
                        playingRightList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingRightList && playlist.isCurrent(position)) {
                            playingCurrent = true;
                        }
                        if (playingCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent startServiceIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startServiceIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    // Rewind to start (seek to 0)
                    if (audioService != null && playlist != null) {
                        boolean playingRightList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingCurrent = false;
                        if (playingRightList && playlist.isCurrent(position)) {
                            playingCurrent = true;
                        }
                        boolean seekDone = false;
                        // The current track is sought to 0 in the service. Both branches call
                        // setPosition with 0 on the cache entry, and the list is redrawn only when
                        // one of them ran.
                        if (playingCurrent) {
                            // Player type and active flag are set before seeking, matching the
                            // other control paths.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.urlAt(position), 0);
                            }
                            seekDone = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.urlAt(position), 0);
                            seekDone = true;
                        }
                        // Rows show the saved position, so they are redrawn only when a position
                        // was actually reset.
                        if (seekDone) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service if there is one, and otherwise
                // sends a DELETE intent. The cache service's DELETED broadcast then triggers the
                // toast in AudioCacheServiceReceiver.
                case 19: {
                    // Delete cache item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.url);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", audioItem.url);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Marks the row as current in the playlist, then, when both an adapter item and a bound
     * service exist, hands the playlist to the service and sends PLAY with the index. Without a
     * service only the current index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // Set before the service receives the playlist, so the service sees the new current
            // index together with the list.
            playlist.setCurrentIndex(position);
        }
	    // The item is read through the adapter rather than from the playlist; with no adapter
	    // nothing is played.
	    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(position);
	    }
        if (audioItem != null && audioService != null)
        {
            // Play now
            audioService.setPlaylist(playlist);
            // Player type 2 tags this activity's playback, the same value used by buildPlayIntent
            // and onStart.
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent startServiceIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", position);
            // A cached position is passed as SEEK_TO only when it is 0 or more. Worked case: a
            // saved position of 90000 resumes there, while -1 adds no extra and the service picks
            // its own start.
            if (cacheService != null)
            {
                // If we know where to seek, add the extra:
                int savedPosition = cacheService.getPosition(audioItem.url);
                if (savedPosition >= 0)
                {
                    startServiceIntent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", savedPosition);
                }
            }
            startService(startServiceIntent);
			// Dropping the cached title view makes showStatusText look the view up again next
			// time.
			titleView = null;
            // A service not yet bound is bound with the same PLAY intent; audioBindPending stops
            // onStart from binding a second time.
            if (!audioBound)
            {
                audioBindPending = true;
                bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The request codes 1 to 3 also serve as the pending ringtone type and are matched again in
     * onRequestPermissionsResult.
     */
    private static final String EXTERNAL_STORAGE_PERMISSION =
        "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final int REQUEST_PERMISSION_WRITE_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_WRITE_ALARM = 3;
    /**
     * Hold the chosen sound type and row across the rationale dialog, the settings page and the
     * permission callback. The value -1 means nothing is pending, and every exit path resets both
     * fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Records the pending action, then either shows a rationale dialog that can request the
     * permission, requests it directly, or acts at once when storage write access is already
     * granted.
     */
    private void ensureStorageAndSetRingtone(int requestCode, int index)
    {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;

        // When permission is missing, this method returns without acting; the action resumes in
        // onRequestPermissionsResult using the stored pending fields.
        if (ContextCompat.checkSelfPermission(this, EXTERNAL_STORAGE_PERMISSION)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Show user justification
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                EXTERNAL_STORAGE_PERMISSION))
            {
                // Show an explanation to the user;
                // the permission is requested again if the user accepts
                String message = getString(R.string.file_save_permission_request);
                // OK requests the permission using the stored type as the request code; cancel or
                // any other button clears the pending action.
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Podcast27082.this,
                                            new String[]{EXTERNAL_STORAGE_PERMISSION},
                                            pendingPermissionType);
                                        break;
                                    }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    }
                            }
                        }
                    };

                // Back or an outside tap also forgets the pending action, so a later permission
                // callback cannot act on a stale row.
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    };

                // The method returns after showing the dialog, because the rest of the flow
                // continues from the dialog buttons.
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{EXTERNAL_STORAGE_PERMISSION},
                requestCode);
            // The request code is passed back to onRequestPermissionsResult
            return;
        }

        // Permission has already been granted
        switch (requestCode)
        {
            // Maps the stored request code back to the RingtoneManager type. Any other code does
            // nothing, and the pending fields are cleared afterwards.
            case REQUEST_PERMISSION_WRITE_RINGTONE:
            {
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_PERMISSION_WRITE_NOTIFICATION:
            {
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_PERMISSION_WRITE_ALARM:
            {
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Before API 23 (M) the write-settings permission was granted at install time, so true is
     * returned without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Kept distinct from the permission request codes 1 to 3, and matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Records the pending action and asks, through a confirm dialog, whether to open the system
     * write-settings page; the flow then continues in onActivityResult.
     */
    private void ensureSettingsPermission(int requestCode, int index)
    {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                            new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app only, rather
                            // than the full list of apps.
                            intent.setData(Uri.parse("package:com.mivorio.dev626263.app689520"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            // The result is handled in onActivityResult
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            // Declining or cancelling clears the pending action, so
                            // onActivityResult has nothing to resume.
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Acts only when the first result is PERMISSION_GRANTED. An empty result array, which a
     * cancelled request yields, counts as denial. The pending fields are cleared for every request
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_WRITE_RINGTONE:
            {
                // The index comes from the pending field, because the permission callback carries
                // no row.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // write_external_storage permission was granted
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_NOTIFICATION:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // write_external_storage permission was granted
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_WRITE_ALARM:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // write_external_storage permission was granted
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

	// Handles the result of the write settings screen
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
        final Intent data)
    {
        // The settings page gives no grant in its result, so the outcome is read again from
        // canWriteSettings and resultCode is not used.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    // Resumes with the storage check only if both pending values survived the trip
                    // to the settings page.
                    if (pendingPermissionType != -1 &&
                        pendingPermissionIndex != -1)
                    {
                        ensureStorageAndSetRingtone(
                            pendingPermissionType, pendingPermissionIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing beyond the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Share is pinned with an icon or removed, and refresh is kept only while needRefreshAction is
     * set. The refresh item is stored so the spinner can attach to it, and a spinner requested
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The second identical setShowAsAction call below changes nothing; the icon is what it
        // adds.
        if (shareItemVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set to null when the item is removed, so later spinner calls fall back to
        // the deferred flag.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Consumes a spinner request made before the menu existed, for example from onCreate
            // or from a rotation mid-expansion.
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Without the menu item, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu, and that flag is saved across rotation.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu rebuilt later does not start the spinner again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Shows goto_current_track under the same rule its handler uses: the service plays this list
	 * and the list has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean playingRightList = false;
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				playingRightList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (playingRightList && currentTrackIndex != -1)
				{
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the manager to write the current playlist to Podcast27082_playlist.json; the
	 * PLAYLIST_SAVED reply is received but not acted on.
	 */
	private void savePlaylist()
	{
		// Start service to save the playlist
		Intent saveIntent =
			new Intent
			("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.action.SAVE",
			null, this, Podcast27082_PlaylistManager.class
		);
		saveIntent.putExtra
		(
			"com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME",
			"Podcast27082_playlist.json"
		);
		// Set the loaded playlist so the service saves it
		Podcast27082_PlaylistManager.setLoadedPlaylist(playlist);
		// Must come after setLoadedPlaylist, because the manager saves whatever list is in that
		// static slot.
		startService(saveIntent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track
	private void syncPlaylistWithService(Playlist loadedPlaylist)
	{
		// Does nothing unless both a service and a loaded list exist. If the service holds a
		// different playlist, it is left alone. If it holds the same playlist as another object,
		// the current index is carried over. In the cases that pass, the loaded list then replaces
		// the service's list.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				// When the service already holds the activity's own playlist object, the index
				// realignment is skipped and only the state is copied.
				if (!audioServicePlaylist.equals(playlist))
				{
					// A different playlist in the service returns early, so a list loaded here
					// never replaces playback of another list.
					if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					// Update current index in case it changed too
					int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
					// The service's own index is trusted while the item at that index is the one
					// the service reports as current; otherwise the current item is searched for
					// in the loaded list.
					if (audioServiceTrackIndex == -1 ||
						!AudioItem.areSame(
							audioServicePlaylist.getItem(audioServiceTrackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem audioServiceTrack = audioService.getCurrentItem();
						if (audioServiceTrack != null)
						{
							// Searched first by item and then by URL. Worked case: an entry whose
							// metadata changed after a reload is still found by its URL.
							audioServiceTrackIndex = loadedPlaylist.indexOf(audioServiceTrack);
							if (audioServiceTrackIndex == -1)
							{
								audioServiceTrackIndex = loadedPlaylist.indexOf(audioServiceTrack.url);
							}
						}
						else
						{
							audioServiceTrackIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the loaded list's own current
					// index as it was.
					if (loadedPlaylist.isValidIndex(audioServiceTrackIndex))
					{
						loadedPlaylist.setCurrentIndex(audioServiceTrackIndex);
					}
				}
				// The state is copied whenever the service has a playlist, so the context menu's
				// use of playlist.state reflects the player.
				loadedPlaylist.state = audioService.getState();
			}
			// When the service had no playlist at all, the loaded list is handed over directly
			// with no index or state changes.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state; read-only or removed media fail
     * this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Devices without a TelephonyManager are treated as having telephony; only PHONE_TYPE_NONE
     * reports no telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTheTelephony = true;
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTheTelephony = false;
            }
        }
        return hasTheTelephony;
    }

	/**
	 * Stores the text first, so that a rotation shows it again even when the title view is not
	 * found.
	 */
	private void showStatusText(String s)
	{
		statusText = s;
		// The view is looked up lazily; playTrack and onStop null it to force a fresh lookup.
		if (titleView == null)
		{
			titleView =
				(TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(statusText);
		}
	}

	/**
	 * False without a bound cache service or a stored name. Worked case: a stored name "ep1.mp3"
	 * counts as present only if that file exists in the service's cache directory.
	 */
	private boolean isCachedFilePresent(String storedName)
	{
		return cacheService != null && storedName != null && storedName.length() > 0 &&
			new File(cacheService.getCacheDirectory(), storedName).exists();
	}

	/**
	 * Reacts to cache service broadcasts. DELETED shows a toast for a URL in this playlist, LOADED
	 * of either cache file re-syncs statuses and redraws, STATUS_CHANGE redraws, and ERROR shows
	 * the message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            // For a finished or already-cached download, the matching playlist index is looked up
            // and nothing further is done with it.
            if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    int track = -1;
                    if (playlist != null)
                    {
                        track = playlist.indexOf(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                // URLs that are not in this playlist produce no toast, because another list may
                // own the file.
                if (fromUri != null && fromUri.length() > 0)
                {
                    int track = -1;
                    if (playlist != null)
                    {
                        track = playlist.indexOf(fromUri);
                        if (track != -1)
                        {
							Toast.makeText(Podcast27082.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
                        }
					}
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only the shared file and this activity's own file matter here; LOADED broadcasts
                // for other cache files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                if (filename != null)
                {
                    // These are the two file names that cacheConnection and onStart hand to the
                    // cache service.
                    if (filename.equals("audio_cache.dat") ||
					   filename.equals("Podcast27082_cache.dat"))
                    {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null)
                        {
                            cacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Rows read their status directly from the cache service, so a redraw is enough
                // here and no sync task is started.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR".equals(action))
            {
                // Only non-empty messages are shown; an error broadcast without a message is
                // silent.
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast27082.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

	/**
	 * Runs off the main thread, returns whether any cache entry changed, and redraws on the main
	 * thread only in that case. A fresh instance is started for each trigger, because an AsyncTask
	 * can run only once.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheStatusTask()
        {
            super();
        }

        /**
         * Takes two passes depending on whether a player is bound. Both reconcile the keep flag
         * and DOWNLOADED entries against the files on disk; only the pass with a player also maps
         * its state onto the current row and resets stale playback marks.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // The services as they are now; onStop and onDestroy may drop the fields while this runs.
            final AudioCacheService cacheService = Podcast27082.this.cacheService;
            final AudioService audioService = Podcast27082.this.audioService;
            // Without a playlist or a cache service there is nothing to compare, and false is
            // returned so that nothing is redrawn.
            if (playlist == null || cacheService == null)
            {
                return changed;
            }

            // Read once per run, so a settings change during the loop takes effect on the next
            // run.
            boolean shouldKeepFiles = CacheSettings.shouldKeepFiles();
            boolean autoDownload = CacheSettings.autoDownload();
            if (audioService != null)
            {
                // The current row is defined only when the service plays this same playlist.
                boolean playingRightList = playlist.isSamePlaylist(audioService.getPlaylist());
                // For another list the service's current item is not used. currentTrack then has
                // no effect, because each use of it below is guarded by playingRightList.
                AudioItem currentItem = playingRightList ? audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = playlist.size();
                // Cancellation is checked before each item, so onStop's cancel ends the loop
                // between items.
                for (int i = 0; i < trackCount && !isCancelled(); ++i)
                {
                    AudioItem item = playlist.getItem(i);

                    if (item == null)
                    {
                        continue;
                    }

                    String fromUri = item.url;
                    boolean currentTrack = AudioItem.areSame(item, currentItem);
                    // Playlist items with no cache entry skip reconciliation but can still be
                    // marked as the current row below.
                    if (cacheService.hasItem(fromUri))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                        // Worked case: with keep set, keeping enabled and the stored file present,
                        // nothing changes. If the file is gone or keeping is off, keep is cleared
                        // and changed is set.
                        if (cacheItem.keep)
                        {
							if (!(shouldKeepFiles && isCachedFilePresent(cacheItem.storedName)))
							{
								cacheService.setKeep(fromUri, false);
								changed = true;
							}
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            // A DOWNLOADED entry without keep becomes kept when keeping is on and
                            // the file exists, and otherwise goes back to NONE. Both outcomes set
                            // changed.
                            if (shouldKeepFiles && isCachedFilePresent(cacheItem.storedName))
                            {
                                cacheService.setKeep(fromUri, true);
                            }
                            else
                            {
                                // File is missing, so reset its state
                                cacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
                            }
                            changed = true;
                        }
                        // Status is read from the cacheItem fetched before the calls above.
                        CacheItem.CacheStatus status = cacheItem.status;
                        // With auto-download on, a queued downloadable entry that is not live is
                        // requested again.
                        if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
                        {
                            if (item.isDownloadable() && !item.source.isLive())
                            {
                                cacheService.requestDownload(item.url, false);
                            }
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING ||
                            status == CacheItem.CacheStatus.STREAMING ||
                            status == CacheItem.CacheStatus.PAUSED))
                        {
                            // A PLAYING, STREAMING or PAUSED mark left on any other track, or on
                            // the current one once the service stops, is reset to STOPPED.
                            if (!playingRightList || !currentTrack || audioService.isStopped())
                            {
                                cacheService.setState(fromUri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current row's status mirrors the player: STREAMING or PLAYING while
                    // playing, depending on whether the source is streamed, and PAUSED while
                    // paused. Each write sets changed, so a playing row causes a redraw on every
                    // run.
                    if (playingRightList && currentTrack)
                    {
                        if (audioService.isPlaying())
                        {
                            if (audioService.isCurrentStreaming())
                            {
                                cacheService.setState(fromUri, CacheItem.CacheStatus.STREAMING);
                                changed = true;
                            }
                            else
                            {
                                cacheService.setState(fromUri, CacheItem.CacheStatus.PLAYING);
                                changed = true;
                            }
                        }
                        else if (audioService.isPaused())
                        {
                            cacheService.setState(fromUri, CacheItem.CacheStatus.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // With no player bound, only the keep and DOWNLOADED reconciliation is done;
                // playback marks are left as they are.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++)
                {
                    AudioItem item = playlist.getItem(i);

                    if (item == null)
                    {
                        continue;
                    }

                    String fromUri = item.url;
                    if (cacheService.hasItem(fromUri))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                        if (cacheItem.keep)
                        {
							if (!(shouldKeepFiles && isCachedFilePresent(cacheItem.storedName)))
                            {
                                cacheService.setKeep(fromUri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            if (shouldKeepFiles && isCachedFilePresent(cacheItem.storedName))
                            {
                                cacheService.setKeep(fromUri, true);
                            }
                            else
                            {
                                // File is missing, so reset its state
                                cacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Having no body means a cancelled task does not redraw.
         */
        @Override
        protected void onCancelled()
        {
        }

        /**
         * A task cancelled after its background work finished still skips the redraw.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (isCancelled())
            {
                return;
            }
            if (changed)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts, but only while the service plays this activity's playlist.
     * A state change re-syncs and redraws the rows, a position change moves the seek bar and
     * label, and an error becomes status text.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped before the action is even compared.
            if (!isPlayingThisPlaylist())
            {
                // It isn't playing this playlist at the moment
                return;
            }
            // The rows are redrawn right away, and the task redraws them again only if it changed
            // any status.
            if ("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 0);
                // The rows show the cache map's status, which the task brings in step with the
                // service.
                cacheStatusTask = new CacheStatusTask();
                cacheStatusTask.execute();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED".equals(action))
            {
                // Nothing is shown while seekBar is null, which is always the case after onStop; a
                // missing position extra reads as 0.
                if (seekBar != null)
                {
                    int seekPos =
                        intent.getIntExtra(
                            "com.mivorio.dev626263.app689520.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
					TextView timeView = currentTimeView;
					if (timeView == null)
					{
						currentTimeView =
							(TextView) findViewById(R.id.time_current);
						timeView = currentTimeView;
					}
                    if (timeView != null)
                    {
                        timeView.setText(TimeFormatter.formatTime(seekPos));
                    }
				}
            }
            else if ("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED".equals(action))
            {
            }
			else if ("com.mivorio.dev626263.app689520.broadcast.ERROR".equals(action))
			{
				// Display error message
				String msg =
					intent.getStringExtra(
						"com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
				// A null message is ignored, while an empty one clears the title text.
				if (msg != null)
				{
					showStatusText(msg);
				}
			}
        }
    }

    /**
     * For an expandable list, reads the manager's status: EXPANDED expands again, and SAVED
     * reloads the file with a one-day maximum age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            ActivityHelper.resume();

            PlaylistStatus playlistStatus = Podcast27082_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // The same one-day age as in onCreate, 86,400,000 ms.
                final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
                long maxAgeMillis = ONE_DAY_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back under the same keys. The description's scroll offset is
     * read from the live view first, because trackInfoScrollY is not updated while the user
     * scrolls.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved only while non-null, so onCreate sees no GettingTrackInfo
        // key when no fetch is pending.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only written while the dialog is open and inflated; otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * False when either the service or the playlist is missing, so callers can use the service
     * safely once this returns true.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingRightList = false;
        if (audioService != null && playlist != null)
        {
            playingRightList = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingRightList;
    }

    /**
     * Binds the audio service and starts and binds the cache service, guarded by the bound and
     * pending flags, then registers the four receivers. onStop undoes each step, so every onStart
     * is matched by one onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on each start, so a change made in the preferences screen applies after
        // returning.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // With BIND_AUTO_CREATE the binding alone creates the audio service; unlike the cache
        // service it is not started here, but playTrack and the button handlers start it by
        // intent.
        if (!audioBound)
        {
            if (!audioBindPending)
            {
                audioBindPending = true;
                Intent startIntent = new Intent(
                    "com.mivorio.dev626263.app689520.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
				bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound)
        {
            if (!cacheBindPending)
            {
                cacheBindPending = true;

                // We start service and bind/access the service
                Intent startIntent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
                startService(startIntent);

                // Now we bind to it so we can access it
                bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
            }
        }
        else if (cacheService != null)
        {
            // When the cache service is still bound from before, the cache file set-up that
            // cacheConnection performs on connect is repeated here.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Podcast27082_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so registrations do not pile up across start and
        // stop cycles.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev626263.app689520.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev626263.app689520.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev626263.app689520.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

		/**
		 * Registered in onStart for the two SetRingtoneService result actions; neither branch
		 * takes any action.
		 */
		public class SetRingtoneReceiver
			extends BroadcastReceiver
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				String action = intent.getAction();
				if ("com.mivorio.dev626263.app689520.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				}
				else if ("com.mivorio.dev626263.app689520.SetRingtoneService.ERROR".equals(action))
				{
				}
			}

		}
		/**
		 * Reacts to the playlist manager. A loaded or expanded list replaces the shown playlist,
		 * is synced with the service and redrawn; a list that failed to load triggers expansion
		 * from resources; an expansion error stops the spinner.
		 */
		public class PlaylistManagerReceiver
			extends BroadcastReceiver
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				String action = intent.getAction();
				if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
					// needReload is decided before the playlist field is replaced, so it compares
					// the service against the list shown until now. Service null gives false, a
					// service with no playlist or the same playlist gives true, and a service with
					// another playlist gives false.
					boolean needReload = true;
					if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
					{
						needReload = false;
					}
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					// getShuffleMode still reads the old playlist's order here, because the field
					// is replaced a few lines below.
					Playlist.PlaybackOrder shuffleMode = getShuffleMode();
					Playlist loadedPlaylist = Podcast27082_PlaylistManager.getLoadedPlaylist();
					if (loadedPlaylist != null)
					{
						// The manager's loaded list becomes this activity's playlist, with repeat
						// forced to OFF and the previous play order kept.
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.playbackOrder = shuffleMode;
						// Sync runs first, so the current index and state are copied from the
						// service before the rows are drawn from the new list.
						syncPlaylistWithService(playlist);
						refreshEpisodeList();
						// Only a loaded list is written back here; an expanded list is saved by
						// the manager because expandPlaylist asked for that.
						savePlaylist();
						if (needReload)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						supportInvalidateOptionsMenu();
					}
				}
				else if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// No usable saved file: the list is rebuilt from the resource arrays.
					expandPlaylist();
				}
				else if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
					boolean needReload = true;
					if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
					{
						needReload = false;
					}
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.PlaybackOrder shuffleMode = getShuffleMode();
					Playlist loadedPlaylist = Podcast27082_PlaylistManager.getLoadedPlaylist();
					if (loadedPlaylist != null)
					{
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.playbackOrder = shuffleMode;
						syncPlaylistWithService(playlist);
						refreshEpisodeList();
						// Same reload rule as for PLAYLIST_LOADED, so the service only receives
						// the expanded list when it had none or already played this playlist.
						if (needReload)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}

						supportInvalidateOptionsMenu();
					}
					// Stopped even when no list was available, so a failed read of the loaded list
					// does not leave the spinner running.
					stopRefreshSpinner();
				}
				else if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
				else if ("com.mivorio.dev626263.app689520.Podcast27082.PlaylistManager.broadcast.ERROR".equals(action))
				{
					String statusName =
						intent.getStringExtra(
							"com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS");
					if (statusName != null)
					{
						// The extra must name a PlaylistStatus constant, because valueOf throws
						// IllegalArgumentException for any other string. Only ERROR_EXPANDING is
						// handled.
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status)
						{
							case ERROR_EXPANDING:
							{
								stopRefreshSpinner();
								break;
							}
							default:
							{
								break;
							}
						}
					}
				}
			}
		}

    /**
     * Saves the playlist, cancels the sync task, unbinds both services, unregisters the receivers
     * and clears the view references. Each step is undone by the next onStart, which binds and
     * registers again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Skipped while the manager is already saving, so two saves of the same file do not
        // overlap.
        if (playlistExpandable)
        {
            if (!Podcast27082_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // Cancelling stops the background loop between items and suppresses its redraw.
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Also unbinds a bind that is still pending, so the connection is released and the next
        // onStart binds afresh.
        if (audioBound || audioBindPending)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        // The adapter drops its cache reference before the service is unbound, so rows drawn later
        // do not read a disconnected service.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null)
		{
			adapter.setCacheService(null);
		}
        // Runs before cacheService is set to null below, so the save still sees the bound service.
        AudioCacheService.saveCacheIfNeeded(this, cacheService);
        // After unbinding, the cache service keeps running because onStart also started it, but
        // this activity no longer holds a reference.
        if (cacheBound || cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Receivers are unregistered in onStop, so no broadcast reaches this activity while it is
        // stopped.
        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// The views are looked up again when needed after the next start; a null seekBar also ends
		// progressUpdater on its next run.
		titleView = null;
		seekBar = null;
		// Stopping the spinner also clears the deferred request, so a menu rebuilt after returning
		// shows no spinner until an expansion is requested again.
		stopRefreshSpinner();
    }

    /**
     * Sets the audio_main layout, which supplies the recycler, ad layout and player views used
     * throughout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the earlier toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
    {
        // The stored color is not read elsewhere in this class.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
        }
    }

    /**
     * Empty, so leaving the app adds nothing beyond the superclass's behaviour.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

	/**
	 * Player buttons. Play hands the playlist to the service and plays the current index; pause
	 * and stop go straight to the service; prev and next use the service when it plays this list
	 * and otherwise move the playlist's index locally; the repeat indicator cycles the repeat
	 * mode.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play now
				if (audioService != null) {
					// The service receives the playlist before the play intent, so the index in
					// the intent refers to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					// Play entire list
					Intent startServiceIntent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The playlist's current index is sent even when it is -1; 0 is used only when
					// there is no playlist.
					int currentTrack = -1;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					} else {
						currentTrack = 0;
					}
					startServiceIntent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX",
							currentTrack);
					startServiceIntent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
					startService(startServiceIntent);
					String eventName = buildEventName();
					String label = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause now
				if (audioService != null) {
					Intent startServiceIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
			} else if (id == R.id.stop) {
				// Stop now
				if (audioService != null) {
					Intent startServiceIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
			} else if (id == R.id.prev) {
				// When another list is playing, prev only moves this playlist's current index and
				// redraws, without touching the service.
				if (isPlayingThisPlaylist()) {
					Intent startServiceIntent =
							new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				} else if (playlist != null) {
					playlist.previousTrack();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same rule for next: the service advances only its own list, and otherwise the
				// playlist advances manually here.
				if (isPlayingThisPlaylist()) {
					Intent startServiceIntent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
					String shuffleText =
							getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
					String shuffleText =
							getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
				// playlist, and shows a toast for the new mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

}
