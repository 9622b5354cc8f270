/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback and downloads through two
 * bound services: AudioService plays tracks, and AudioCacheService keeps each episode's download
 * status, saved position and cached file. The playlist is either built straight from resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Podcast27084_PlaylistManager service, whose result comes back as a local broadcast and is read
 * from that manager's static current playlist. onStart binds both services and registers four
 * local receivers, and onStop saves, cancels the running CacheSyncTask, unbinds and unregisters,
 * so the service fields are null between onStop and the next connection. CacheSyncTask brings each
 * row's cache status in line with the files on disk and with the player, then refreshes the list.
 * Row context menus, toolbar buttons and options items turn user choices into service intents or
 * direct service calls.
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

public class Podcast27084 extends MivorioActivity implements View.OnClickListener,
        RecyclerListeners.ItemClickListener, RecyclerListeners.ItemMenuListener,
        EpisodeAdapter.AdapterCallback, EpisodeAdapter.AdapterContextListener
{
    /**
     * Set only by onToolbarSwatchReady, and only when it reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor, and the share
     * paths pass it to AppUtils.getTitle for the fallback share text.
     */
    int themeColor = -1;
    /**
     * Menu group (ringtone, notification or alarm) of a system-sound request that is waiting on a
     * permission dialog, the system permission prompt or the write-settings screen; -1 means none.
     * Every outcome of those steps resets it and permissionTrack to -1.
     */
    private int permissionRequest = -1;
    /**
     * Playlist index of the track for the pending system-sound request in permissionRequest; -1
     * when no request is pending.
     */
    private int permissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart, so a preference
     * change made elsewhere applies the next time the screen becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Last text given to setStatusText; it is saved in the instance state and written back to the
     * track title view by onCreate after recreation.
     */
    private String statusText;

    // Provides an audio service (background play)
    private AudioService audioService;
    // Receives broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and set to null in onStop, so every use outside the sync
     * task checks it for null first.
     */
    private AudioCacheService audioCacheService;
    // Receives broadcasts from the audio cache service
    private AudioCacheServiceReceiver audioCacheReceiver;
    // Broadcast for ringtone set notification
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered once in onStart and unregistered in onStop; the null check in onStart keeps it
     * from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate; all four receivers register with it, so they only see broadcasts sent
     * inside this process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Most recently started sync; each start replaces the reference, and onStop cancels the one
     * held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the first track is played once both the playlist and the audio service are
     * present; onCreate sets it false and each consumer clears it after acting.
     */
    private boolean autoPlayOnLoad;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    /**
     * Chooses between the manager's load/expand path and the direct resource build; saved in the
     * instance state so a recreated screen keeps the same path while a load is still running.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; startRefreshAnimation falls back to startProgressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The list behind the adapter; onServiceConnected may swap in the service's own instance when
     * both describe the same playlist, so the two share one current index.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private int lastPositionA = -536870913;
    private int lastPositionB = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is set, so
     * one bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService binding started in onStart or playTrack and reconciles the
     * service's playlist with this screen's before any auto-play is done.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder that holds a reference to the service; the null check
            // below also covers a reference that gives back null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Nothing is reconciled until a playlist exists; in that case updateAdapter does the
            // auto-play later, when the playlist arrives.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks gets this playlist. When the service already
                // holds the same playlist, the screen adopts the service's instance so the adapter
                // shows its current index and state; when it holds a different playlist, the
                // service is left playing it untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Runs a sync now that the player's state can be read, so the rows show which
                // track is playing or paused.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }

                // An explicit track from the "AutoPlayTrack" intent extra wins over
                // autoPlayOnLoad, and both are cleared so the play happens once; for example
                // AutoPlayTrack 3 plays row 3 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad)
                {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // The go-to-current-track item depends on the service, so the menu is rebuilt and
            // onPrepareOptionsMenu checks again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * cacheStarted is set when onStart starts and binds the cache service, cacheConnected when the
     * binding arrives; onStart binds again only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean cacheConnected;
    private boolean cacheStarted;
    /**
     * Receives the AudioCacheService binding, selects the cache files for this screen, gives the
     * service to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            // The same two file names are set again in onStart when the service is already
            // connected, and the LOADED broadcast handler treats either name as belonging to this
            // screen.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Podcast27084_cache.dat");

            // The audio service is marked active again only when it is playing this same playlist.
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            // The adapter reads each row's download status and position from the cache service, so
            // it gets the reference as soon as it exists.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }

            // A sync is started on connection as well because the cache entries can be read only
            // from this point.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The snapshot and the adapter's reference are dropped so nothing keeps reading a
            // service that has gone.
            cacheConnected = false;
            cacheSnapshot = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * One Toast is reused so successive repeat-mode messages update the same toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Looked up lazily from R.id.time_current by the code that writes the time, and toggled by the
     * blink timer.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop set it to null so the next call
     * finds the view again.
     */
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible, so two ticks make one full
     * blink; nothing happens while the view hasn't been found yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Wraps createPlayIntent in a service PendingIntent for the cache service to fire after a
     * download finishes. The caller passes a fresh request code from RequestCodes.next(), which
     * keeps each pending intent distinct, since intents that differ only in their extras would
     * otherwise match an existing one.
     */
    static PendingIntent createPendingPlay(Context context, Playlist playlist,
                                           int index, String itemTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, index, itemTitle), 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix, an optional title, and a nested pending
     * intent that starts the manager's load of the saved JSON playlist.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index,
                                           String itemTitle)
    {
        Intent playIntent = new Intent("com.mivorio.dev626263.app689520.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            playIntent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYLIST_ID", playlist.id);
        }
        // Tell the service how to load the playlist to play
        playIntent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast27084_PlaylistManager.getActionPrefix());
        // An empty or null title adds no TITLE extra.
        if ((itemTitle != null) && (itemTitle.isEmpty() == false))
        {
            playIntent.putExtra("com.mivorio.dev626263.app689520.extra.TITLE", itemTitle);
        }
        // The load intent gets its own request code from RequestCodes.next() so this pending
        // intent doesn't match one made for an earlier track.
        Intent loadFromFile = Podcast27084_PlaylistManager.createLoadIntent(
                context, "Podcast27084_playlist.json");

        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadFromFile, 0);
        playIntent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds share text as title, then an optional parenthesised part, then the url, all passed
     * through R.string.listening_to. For example, title "Ep 1" with author "Host", no album and a
     * date gives "Ep 1 (Host, <abbreviated date>) <url>". With an empty title the url alone is
     * used, and a null item gives listening_to with an empty argument.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String artist = item.author;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part joins the fields that are present with ", " in the order
                // author, album, date; when author is missing, album leads, and a lone date stands
                // by itself.
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemTitle += " (";
                    if (hasArtist)
                    {
                        itemTitle += artist;
                        if (hasAlbum)
                        {
                            itemTitle += ", " + album;
                        }
                        if (hasYear)
                        {
                            // The item's date string is parsed by DateParser and shown as an
                            // abbreviated date without time.
                            Date releaseDate = DateParser.parse(year);
                            String dateString = DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            itemTitle += ", " + dateString;
                        }
                    }
                    else if (hasAlbum)
                    {
                        itemTitle += album;
                        if (hasYear)
                        {
                            Date releaseDate = DateParser.parse(year);
                            String dateString = DateUtils.formatDateTime(this, releaseDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            itemTitle += ", " + dateString;
                        }
                    }
                    else if (hasYear)
                    {
                        Date releaseDate = DateParser.parse(year);
                        String dateString = DateUtils.formatDateTime(this, releaseDate.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        itemTitle += dateString;
                    }
                    itemTitle += ")";
                }
                if (itemTitle.length() > 0)
                {
                    itemTitle += " ";
                }
                itemTitle += item.url;
                result = itemTitle;
            }
            else
            {
                String itemUrl = item.url;
                if ((itemUrl != null) && (itemUrl.length() > 0))
                {
                    result = itemUrl;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. When a rationale is due, a dialog explains first; otherwise the system prompt opens
     * at once. Either way the request code is the menu group, so onRequestPermissionsResult can
     * map it back to a sound type. When the permission is already held, the sound is set at once
     * and the pending values are cleared.
     */
    private void requestRingtonePermission(int type, int track)
    {
        permissionRequest = type;
        permissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialogInterface,
                                                final int buttonId)
                            {
                                // OK asks the system for the permission using the stored group as
                                // the request code; Cancel, any other button and a dismissal all
                                // drop the pending request.
                                switch (buttonId)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Podcast27084.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface)
                            {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Maps the menu group to a RingtoneManager type; any other value sets nothing but
            // still clears the pending request.
            switch (type)
            {
                case MENU_GROUP_RINGTONE:
                {
                    setSystemSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_GROUP_NOTIFICATION:
                {
                    setSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_GROUP_ALARM:
                {
                    setSystemSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer comes as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent intent = new Intent("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.action.LOAD", null, this,
                Podcast27084_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME",
                "Podcast27084_playlist.json");
        intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and it is
     * saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    View trackInfoView;
    /**
     * Scroll offset of the description, captured in onSaveInstanceState and applied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog shows; each is saved and restored, and an empty one
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and saved as a
     * parcelable so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream url whose status page couldn't be read; it is saved in the instance state. It is
     * volatile, so any thread's write is visible to the reads in isNewUri.
     */
    volatile String lastBadUri;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler. That
     * handler is created with the activity on the main thread, so the dialog calls run there
     * whatever thread calls this. Stream stats, when present, add a second block to the title
     * after a blank line and fill the listener section; artist, album and year are emptied.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        final Handler handler = this.handler;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // ListenerStats.empty() is compared by reference, so only that exact instance
                    // counts as "no stats".
                    if ((listenerStats != null) && (listenerStats != ListenerStats.empty()))
                    {
                        String line_separator = System.getProperty("line.separator");
                        if (listenerStats.getTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + line_separator + line_separator + listenerStats.getTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The listener section is five lines: online or offline status, current
                        // and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        shoutcastText = getString((listenerStats.online != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastText += line_separator +
                                getString(R.string.metadata_current_listeners,
                                        listenerStats.currentListeners, listenerStats.uniqueListeners);
                        shoutcastText += line_separator + getString(R.string.metadata_peak_listeners,
                                listenerStats.peakListeners);
                        shoutcastText += line_separator + getString(R.string.metadata_max_listeners,
                                listenerStats.maxListeners);
                        shoutcastText += line_separator + getString(R.string.metadata_bitrate,
                                listenerStats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUri(item.url);
                }
            });
        }
    }

    /**
     * Sets the mode on the service and the playlist, stores its enum name under "REPEAT_MODE" in
     * the app's private preferences with a blocking commit, and shows the text as a toast only
     * when it is non-empty; the options-menu paths pass null and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev626263.app689520.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            if ((toastText != null) && (toastText.length() > 0))
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Used when there is no playlist yet, and forced onto every playlist that arrives from the
     * manager.
     */
    private static Playlist.RepeatMode defaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Context-menu group ids that decide the action; each item's id holds the row index. The
     * ringtone, notification and alarm groups also serve as runtime-permission request codes.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * An item with this id is passed straight to the superclass handler.
     */
    private static final int MENU_ITEM_ID = -1;
    private static boolean showDownloadOptions = true;

    /**
     * Because these flags start false, the ringtone, notification and alarm groups in
     * onContextItemSelected do nothing.
     */
    private boolean shareEnabled = true;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean showShareIcon = true;

    /**
     * A url equal to lastBadUri is not new, and a null url is never new.
     */
    private boolean isNewUri(String url)
    {
        boolean isNew = (url != null) && (url.equals(lastBadUri) == false);
        return isNew;
    }

    /**
     * Returns false whenever the cache service is unbound or the path is null or empty. The path
     * is the entry's file name in the cache service's directory.
     */
    private boolean cachedFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * The same click listener gets both buttons and tells them apart by button id; Back or a touch
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private final static int PERMISSION_DIALOG_REQUEST = 50;

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer releases
     * need Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, explains, and on OK opens the system write-settings screen for this
     * package; onActivityResult continues the request on return.
     */
    private void showRingtoneRequest(int type, int track)
    {
        permissionRequest = type;
        permissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int buttonId)
                    {
                        switch (buttonId)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev626263.app689520"));
                                startActivityForResult(intent, PERMISSION_DIALOG_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            }
                            default:
                            {
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Back from the write-settings screen: if the permission is now granted and a request is
     * pending, the flow goes on to the storage permission step; otherwise the pending request is
     * dropped. The superclass is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_DIALOG_REQUEST)
        {
            if (canWriteSettings())
            {
                if ((permissionRequest != -1) && (permissionTrack != -1))
                {
                    requestRingtonePermission(permissionRequest, permissionTrack);
                }
            }
            else
            {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group, so each case sets its own sound type for the stored
     * track, but only when the first result is a grant. Other codes go to the superclass. The
     * pending values are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Created while the activity is constructed on the main thread, so posts from showTrackInfo
     * and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the player's position to the seek bar and time view, then reposts itself on the seek
     * bar every 1000 ms while the service is playing; it stops rescheduling as soon as playback
     * isn't running. A position of -1 means none and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Brings the service in line with a newly loaded or expanded playlist. Both callers assign the
     * field before calling, so the parameter and this.playlist are the same object. A service list
     * of a different playlist makes it return without touching the service; no service list, or
     * the very same instance, just installs the new one.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (servicePlaylist.equals(this.playlist))
                {
                    // Service already has the list - no setting required
                }
                else if (servicePlaylist.isSamePlaylist(playlist) == false)
                {
                    return;
                }
                else
                {
                    // The service's index is kept only when it is valid and still points at the
                    // playing item; otherwise the playing item is looked up in the new list, first
                    // as an item and then by url. For example, service index 4 while the playing
                    // episode now sits at row 6 gives index 6, which is set if valid.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            (AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()) == false))
                    {
                        // Current is invalid or different
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = playlist.indexOf(playingItem);
                            if (index == -1)
                            {
                                index = playlist.indexOf(playingItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so onCreateItemMenu can read it from the playlist.
                playlist.state = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter the first time, with this activity as all three listeners and a cache
     * service that may still be null, and later only swaps in the playlist. It restores the saved
     * scroll row, then handles any pending auto-play.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast27084));
        }
        else
        {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreListIndex();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it never interrupts playback already going and never overrides a
                // pause on this list. autoPlayTrack is cleared either way; for example, with the
                // service playing another podcast, nothing plays and the request is dropped.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (samePlaylist == false)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (autoPlayOnLoad == false)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && (samePlaylist == false)))
                {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * The playlist's order wins, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder()
    {
        Playlist.PlaybackOrder order = null;
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                order = audioService.getPlaybackOrder();
            }
            else
            {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Makes the row current, then, only if the adapter has the item and the service is known,
     * hands the playlist to the service and starts it with the track index plus the saved position
     * when one is recorded. For example, a stored position of 120000 adds SEEK_TO 120000, while a
     * negative one adds nothing. Without a service only the current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null)
        {
            playItem = adapter.getItem(index);
        }
        if ((playItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                int seekTo = audioCacheService.getPosition(playItem.url);
                if (seekTo >= 0)
                {
                    serviceIntent.putExtra("com.mivorio.dev626263.app689520.extra.SEEK_TO", seekTo);
                }
            }
            startService(serviceIntent);

            trackTitleView = null;

            // startService has already delivered the command; the bind only connects this screen
            // when no binding exists yet.
            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Counts a device as a phone when there is no TelephonyManager or its phone type is anything
     * but NONE; setSystemSound refuses ringtones on the other devices.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and every other state count as unavailable.
     */
    private static boolean getExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        boolean available = Environment.MEDIA_MOUNTED.equals(state);
        return available;
    }

    /**
     * Shows the progress view in the refresh item when the menu exists; otherwise it records the
     * wish so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the recorded wish, so a later menu rebuild doesn't start the spinner again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resourceId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resourceId);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a track that
     * isn't live, and, for ringtones, a phone device; each failure shows its own toast. On success
     * it passes the item, the playlist's audio folder and the type to SetRingtoneService.
     */
    private void setSystemSound(int index, int soundType)
    {
        if (getExternalStorageAvailable())
        {
            if (playlist != null)
            {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null)
                {
                    if (track.source.isLive())
                    {
                        Toast.makeText(Podcast27084.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((isPhoneDevice() == false) &&
                            (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Podcast27084.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev626263.app689520.SetRingtoneService.AUDIO_ITEM", track);
                        setRingtoneIntent.putExtra("com.mivorio.dev626263.app689520.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        setRingtoneIntent.putExtra("com.mivorio.dev626263.app689520.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(Podcast27084.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast27084.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Podcast27084.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass that brings the cache entries' keep flag and status in line with the files
     * on disk and with the player, returning whether any row needs redrawing. execute() queues
     * tasks on AsyncTask's serial executor on API 11 and later, so syncs started back to back run
     * one after another.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected void onPostExecute(Object result)
        {
            // The result is only redrawn when the task wasn't cancelled and something changed.
            Boolean didReload = (Boolean) result;
            if ((isCancelled() == false) && didReload && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(final Object[] params)
        {
            boolean needsReload = false;
            // The services as they are now; onStop and onDestroy may drop the fields while this runs.
            final AudioCacheService audioCacheService = Podcast27084.this.audioCacheService;
            final AudioService audioService = Podcast27084.this.audioService;
            // Nothing is checked until both a playlist and a bound cache service exist; the result
            // is then false.
            if ((playlist != null) && (audioCacheService != null))
            {
                // With caching disabled, no stored file counts as present, so kept entries lose
                // the flag and downloaded ones fall back to NONE.
                boolean mediaAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.autoDownload();
                if (audioService != null)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, and the sameList checks below gate every use of isCurrentItem as well.
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int nItems = playlist.size();
                    for (int i = 0; (i < nItems) && (isCancelled() == false); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrentItem = AudioItem.areSame(item, currentItem);
                            CacheItem cacheItem = null;
                            if (audioCacheService.hasItem(url))
                            {
                                cacheItem = audioCacheService.getCacheItem(url);
                                // A kept entry whose file is gone loses its keep flag. A
                                // downloaded entry that isn't kept becomes kept when its file
                                // exists and returns to NONE otherwise. For example, DOWNLOADED
                                // with caching on and the file present gives setKeep(true) and a
                                // redraw.
                                if (cacheItem.keep)
                                {
                                    if ((mediaAvailable && cachedFileExists(cacheItem.storedName)) == false)
                                    {
                                        audioCacheService.setKeep(url, false);
                                        needsReload = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (mediaAvailable && cachedFileExists(cacheItem.storedName))
                                    {
                                        audioCacheService.setKeep(url, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    needsReload = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, a QUEUED entry is requested again if the
                                // item can be downloaded and isn't live.
                                if (autoDownload && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (item.isDownloadable() && (item.source.isLive() == false))
                                    {
                                        audioCacheService.requestDownload(item.url, false);
                                    }
                                }
                                else
                                {
                                    // A row marked PLAYING, STREAMING or PAUSED that is not the
                                    // service's current item of this list, or once the service has
                                    // stopped, is set to STOPPED.
                                    if (((status == CacheItem.CacheStatus.PLAYING) ||
                                            (status == CacheItem.CacheStatus.STREAMING) ||
                                            (status == CacheItem.CacheStatus.PAUSED)) &&
                                            ((sameList == false) || (isCurrentItem == false) ||
                                                    audioService.isStopped()))
                                    {
                                        audioCacheService.setState(url,
                                                CacheItem.CacheStatus.STOPPED);
                                        needsReload = true;
                                    }
                                }
                            }
                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped current item was
                            // lowered above, and a preparing one keeps its entry as it is.
                            if (sameList && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isCurrentStreaming())
                                    {
                                        audioCacheService.setState(url,
                                                CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(url,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    needsReload = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(url, CacheItem.CacheStatus.PAUSED);
                                    needsReload = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback statuses are left as
                    // they are.
                    int nItems = playlist.size();
                    for (int i = 0; (i < nItems) && (isCancelled() == false); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.keep)
                                {
                                    if ((mediaAvailable && cachedFileExists(cacheItem.storedName)) == false)
                                    {
                                        audioCacheService.setKeep(url, false);
                                        needsReload = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (mediaAvailable && cachedFileExists(cacheItem.storedName))
                                    {
                                        audioCacheService.setKeep(url, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    needsReload = true;
                                }
                            }
                        }
                    }
                }
            }
            return needsReload;
        }
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * updateAdapter and onServiceConnected first sees both a playlist and the service consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets up the list, restores dialog, status and refresh state, then gets the playlist by one
     * of three routes: wait for a load the manager already has running, ask the manager to load,
     * or build it here from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27084_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean gettingInfo = false;

        if (savedInstanceState != null)
        {
            // The keys read here must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was under way, which later forces a fresh
            // playlist load with no maximum age.
            if (pendingTrackItem != null)
            {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        // A load or expansion that is still running, for example across a rotation, isn't started
        // again; its broadcast will install the playlist. Only a first creation recomputes whether
        // the list is expandable, and an expansion in progress shows the spinner.
        if (Podcast27084_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast27084_track_types, R.array.Podcast27084_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast27084_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast27084_track_types, R.array.Podcast27084_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A maximum age of 0 is passed when a track info dialog is open or was being
                // fetched; otherwise it is one day, 86,400,000 ms.
                loadPlaylist(showingTrackInfo || gettingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A fixed list is built straight from the four resource arrays with manual advance
                // and repeat off, so no manager round trip is needed.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Podcast27084/podcast_playlist_8";
                builder = builder.withResources(this, R.array.Podcast27084_track_files,
                        R.array.Podcast27084_track_titles, R.array.Podcast27084_track_descriptions,
                        R.array.Podcast27084_track_types);
                builder.advanceMode = Playlist.AdvancePolicy.MANUAL;
                builder.order = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClass = "com.mivorio.dev626263.app689520.Podcast27084_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.loadInlineAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored in displayRotation, which is read nowhere else in this class.
        Display defDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defDisplay != null)
        {
            displayRotation = defDisplay.getRotation();
        }
    }

    /**
     * Ids of the two managed dialogs, shown through showDialog and removed with removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; both OK and
     * cancel clear showingTrackInfo. The progress dialog's cancel cancels the running fetch and
     * removes the dialog, so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs every time a managed dialog is shown. For track info it fills five sections, each made
     * of heading, rule and text, hiding the whole section when its text is empty. For the progress
     * dialog it starts the fetch that fits the pending item; the fetch's listener then calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows R.string.track_has_no_title instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the layout is done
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Three routes: live streams fetch listener stats, assets are read through a file
            // descriptor, and everything else is fetched from its url; each stores its task so
            // cancel and onDestroy can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A stream url equal to lastBadUri skips the stats fetch and shows only the
                    // basic info.
                    if (isNewUri(item.url))
                    {
                        pendingTrackItem = item;
                        // A status page that can't be had keeps the url in lastBadUri.
                        MetadataFetchTask streamTask = new MetadataFetchTask(new Podcast27084_StatsListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.url });
                        return;
                    }
                    // A stream that already failed shows only its basic info, with no stats
                    // section.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback tagListener = new Podcast27084_TrackInfoListener(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = item.url;
                        String folder = playlist.audioFolder;
                        // The asset path is the playlist's audio folder plus the url, or the url
                        // alone when the folder is null or empty; for example folder "audio" and
                        // url "ep1.mp3" give "audio/ep1.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // openFd throws when the asset can't be opened as a descriptor; the state
                        // is cleared and a fallback runnable is posted for that item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Podcast27084_InfoFallback(this, item));
                        }
                        return;
                    }
                }
                ChannelInfoTask remoteTask = new ChannelInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.url });
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next loop turn and a toast says that no track info could be had.
            if (handler != null)
            {
                handler.post(new Podcast27084_InfoFailure(this));
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast27084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label reported with the activity title to the superclass analytics.
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * audio_main must contain the recycler, track_title, time_current and contentAdLayout views
     * that this class looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * An rgb of -1 means no colour was found, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int rgb, final int alpha)
    {
        if (rgb != -1)
        {
            toolbarColor = rgb;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The go-to-current-track item is visible only when the service plays this same playlist and
     * that playlist has a current index, the same test the item's handler uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean enable = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (samePlaylist && (index != -1))
                {
                    enable = true;
                }
            }
            gotoItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the service's playlist is the same playlist as this screen's; prev and next,
     * and every AudioServiceReceiver broadcast, depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Keeps or removes the share and refresh items, restarts a spinner requested before the menu
     * existed, and passes the inflater to the superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareIcon)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the transport buttons. Play, pause and stop send service actions; prev and next go
     * to the service only while it plays this playlist, and otherwise move just the playlist's own
     * current row and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands over the playlist and starts from its current index, or index 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent play =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    play.putExtra("com.mivorio.dev626263.app689520.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
                    startService(play);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pause =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stop =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent prev =
                            new Intent(audioService.getPrevAction(), null, this,
                                    audioService.getClass());
                    startService(prev);
                }
                else if (playlist != null)
                {
                    playlist.previousTrack();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Podcast27084.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent next =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(next);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Podcast27084.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                boolean shuffle = (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL);
                Playlist.PlaybackOrder mode = shuffle ? Playlist.PlaybackOrder.SHUFFLE :
                        Playlist.PlaybackOrder.SEQUENTIAL;
                String text = getString(shuffle ? R.string.audio_shuffle_is_on :
                        R.string.audio_shuffle_is_off);
            }
            else if (id == R.id.indicator_repeat)
            {
                // For example, from ONE_TRACK the switch picks ALL_TRACKS and shows the "repeating
                // all songs" toast; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                String text = null;
                // The cycle order is OFF, ONE_TRACK, ALL_TRACKS, then OFF again, and the step is
                // chosen from the playlist's repeat mode.
                switch (playlist != null ? playlist.repeatMode : defaultRepeatMode())
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, text);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, text);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, text);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true for the items handled here and passes the rest to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.preferences:
            {
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text comes from the first source that has data: the service's current
                // title and url, then the playlist's current row through describeItem, and finally
                // the app title wrapped in listening_to. A title equal to R.string.no_track is
                // left out, so only the url is shared.
                String shareText = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String title = audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0) &&
                            (title.equals(getString(R.string.no_track)) == false))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioSource = audioService.getCurrentItem();
                    if (audioSource != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioSource.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareText = describeItem(item1);
                }
                shareText = (shareText.length() == 0) ? getString(R.string.listening_to,
                        AppUtils.getTitle(this, themeColor)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                handled = true;
                boolean launched = false;
                if ((playlist != null) && (audioService != null))
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (samePlaylist && (index != -1))
                    {
                        // The episode screen gets the index, and the playlist is left in the
                        // manager's static slot for it to read.
                        Intent intent =
                                new Intent(this, Podcast27084_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast27084_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        launched = true;
                    }
                }
                if (launched == false)
                {
                    Toast.makeText(Podcast27084.this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before the expansion replaces the list, so
                // updateAdapter can scroll back to it.
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    // Repeat items from the options menu pass no toast text and are handled only
                    // when a playlist exists.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stop =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Negative indices are ignored. The playlist is stored in the manager's static slot before the
     * episode screen starts, and the start goes through ActivityHelper.launchAd wrapped in an
     * AdLaunchAction.
     */
    @Override
    public void onItemClick(final int index)
    {
        if (index < 0)
        {
            return;
        }
        Intent intent =
                new Intent(this, Podcast27084_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast27084_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityHelper.launchAd(this, new AdLaunchAction(this, intent));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returns "podcast_event", the lower-cased prefix followed by "_event".
     */
    private static String getEventName()
    {
        String prefix = "Podcast";
        String eventName = prefix.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Puts an empty playlist with this screen's name and settings in the manager's static slot,
     * then asks the manager to fill it from the four resource arrays and save it to the JSON file.
     * The result comes as PLAYLIST_EXPANDED or ERROR, and either one stops the spinner started
     * here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast27084_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Podcast27084/podcast_playlist_8";
        builder.advanceMode = Playlist.AdvancePolicy.MANUAL;
        builder.order = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClass = "com.mivorio.dev626263.app689520.Podcast27084_Episode";
        Podcast27084_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast27084_track_files);
        intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast27084_track_titles);
        intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast27084_track_descriptions);
        intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast27084_track_types);
        intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME",
                "Podcast27084_playlist.json");
        intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        ActivityHelper.loadInlineAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled and both the pending item and the service reference are
     * dropped before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds a row's context menu. Rows that can be downloaded, aren't assets and aren't
     * downloaded get download, cancel, stream and transport items chosen by their cache status;
     * other rows get play, pause, stop, rewind and delete chosen by the player's state. Without a
     * bound cache service, only the header and share are added.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null)
            {
                boolean isRemoteNotDownloaded = (item != null) && item.isDownloadable() &&
                        (item.isAsset() == false) && (audioCacheService.isDownloaded(item.url) == false);

                if (isRemoteNotDownloaded)
                {
                    if (showDownloadOptions)
                    {
                        String url = item.url;
                        boolean canDownload = false;
                        if (audioCacheService != null)
                        {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                            // For example, status NONE allows "download and play", "download" and
                            // "stream"; STREAMING allows only "download", since download-and-play
                            // is left out while streaming.
                            canDownload = (status != CacheItem.CacheStatus.QUEUED) &&
                                    (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                    (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                    (status != CacheItem.CacheStatus.PLAYING);
                        }
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String url = item.url;
                    boolean canCancel = (audioCacheService != null) &&
                            (audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING);
                    if (canCancel)
                    {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String url2 = item.url;
                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(url2);
                        canStream = (status != CacheItem.CacheStatus.STREAMING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (canStream)
                    {
                        menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop are offered only for the row the service is playing from this
                    // list; otherwise rewind appears when the cache records a position above 0.
                    boolean isCurrentItem = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    if (isCurrentItem && audioService.isPlaying())
                    {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(item.url) > 0)
                    {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Here the row counts as available only when the service plays this list and
                    // the row is current; state is the copy in the playlist.
                    boolean available = (audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    // The state is taken from the playlist, which applyPlaylistToService fills
                    // from the service.
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this row is the one playing; pause while Playing or
                    // Preparing; stop unless Stopped; delete whenever the file is downloaded.
                    if (!available || (state != AudioService.PlaybackState.Playing))
                    {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (available)
                    {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(item.url) > 0)
                    {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if ((item != null) && audioCacheService.isDownloaded(item.url))
                    {
                        menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the text so it can be saved, then writes it to the lazily found title view; with no
     * such view only the stored value changes.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The item id is the row index and the group id picks the action; groups handled here return
     * true even when their checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        if (item.getItemId() == MENU_ITEM_ID)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            int index = item.getItemId();
            switch (item.getGroupId())
            {
                case MENU_GROUP_RINGTONE:
                {
                    // When system settings can already be written, the flow goes straight to the
                    // storage permission step; otherwise the settings screen comes first and
                    // onActivityResult resumes the request.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(MENU_GROUP_RINGTONE, index);
                        }
                        else
                        {
                            showRingtoneRequest(MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION:
                {
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(MENU_GROUP_NOTIFICATION, index);
                        }
                        else
                        {
                            showRingtoneRequest(MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM:
                {
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(MENU_GROUP_ALARM, index);
                        }
                        else
                        {
                            showRingtoneRequest(MENU_GROUP_ALARM, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null)
                            {
                                String shareText = describeItem(item1);
                                shareText = (shareText.length() == 0) ? getString(R.string.listening_to,
                                        AppUtils.getTitle(this, themeColor)) : shareText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Play and stream both go through playTrack; the cache service decides whether the
                // file is read locally or streamed.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_PAUSE:
                {
                    // Pause and stop act only on the row the service is playing from this list;
                    // for any other row nothing is sent.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);

                        if (isCurrentItem)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pause =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);

                        if (isCurrentItem)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stop =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                }
                case MENU_GROUP_REWIND:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(index);

                        if (isCurrentItem)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // Rewind seeks the player to 0 and passes 0 to setPosition for the url.
                            // A row that is not current only gets the setPosition call.
                            audioService.seekTo(0);
                            boolean changed = true;
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.urlAt(index), 0);
                            }
                            if (changed)
                            {
                                // The rows show saved positions, so they are redrawn after the
                                // position is reset.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.urlAt(index), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Builds a pending PLAY intent for the row, then either asks the bound cache
                // service to download and fire it, or starts the cache service with a DOWNLOAD
                // action carrying the same intent as the auto-play extra.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if ((item1 != null) && item1.isDownloadable() && (item1.source.isLive() == false))
                        {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPendingPlay(this, playlist, index,
                                    item1.title, requestCode);
                            if (playIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(item1.url, false, true, playIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", item1.url);
                                    downloadIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Without a bound cache service the download is sent as a DOWNLOAD action with
                // auto-play off.
                case MENU_GROUP_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if ((item1 != null) && item1.isDownloadable() && (item1.source.isLive() == false))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(item1.url, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", item1.url);
                                downloadIntent.putExtra("com.mivorio.dev626263.app689520.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; with none bound the choice is ignored.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null)
                        {
                            audioCacheService.cancelDownload(item1.url);
                        }
                    }
                    break;
                }
                // Without a bound cache service the delete is sent as a DELETE action.
                case MENU_GROUP_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(item1.url);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev626263.app689520.extra.FROM_URI", item1.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null)
                        {
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // fetch for this pending item.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        return handled;
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    /**
     * The names are read from R.array.activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers, each guarded so a second onStart without an onStop
     * doesn't register twice. The cache service is also started, not only bound, so it keeps
     * running after onStop unbinds.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if ((serviceBound == false) && (serviceBinding == false))
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if ((cacheConnected || cacheStarted) == false)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheConnected)
        {
            // When the binding survived, the cache files are selected again, just as on a fresh
            // connection.
            if (audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.startMergeAndDelete("Podcast27084_cache.dat");
            }
        }
        if (audioCacheReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED");
            audioFilter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE");
            audioFilter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioFilter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED");
            audioFilter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED");
            audioFilter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED");
            audioFilter.addAction("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcast.registerReceiver(audioCacheReceiver, audioFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev626263.app689520.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev626263.app689520.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev626263.app689520.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this same playlist. STATE_CHANGED starts
     * a sync and redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR
     * shows its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            boolean isPlaying = isPlayingPlaylist();
            if (isPlaying == false)
            {
                return;
            }

            if ("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATE");
                intent.getIntExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 0);
                // The rows show the cache map's status, which the sync brings in step with the
                // player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            }
            else if ("com.mivorio.dev626263.app689520.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows, DELETED shows a toast only for a url in this playlist,
     * LOADED resyncs only when the loaded file is one of this screen's two cache files, and ERROR
     * shows a non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) &&
                        (playlist.indexOf(fromUri) != -1))
                {
                    Toast.makeText(
                            Podcast27084.this,
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                if (fileName != null)
                {
                    boolean isCurrent = fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast27084_cache.dat");
                    if (isCurrent)
                    {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0))
                {
                    Toast.makeText(Podcast27084.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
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
     * Installs the playlist the manager has loaded or expanded, turns a NOT_LOADED result into an
     * expansion, and stops the spinner when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service holds no list or this same one is decided before the field
                // is replaced, so the old playlist is what gets compared.
                boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always gets repeat OFF and keeps the current playback order, which
                // is read before the swap.
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loaded = Podcast27084_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    applyPlaylistToService(playlist);

                    updateAdapter();
                    // The loaded list is written back through the manager's SAVE action; the
                    // expanded path below skips this, since expandPlaylist asks the manager to
                    // save after expanding.
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist expanded = Podcast27084_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyPlaylistToService(playlist);
                    updateAdapter();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf needs the exact constant name and throws IllegalArgumentException
                    // for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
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
     * The scroll row and playlist state are written on every pause, so they survive even if the
     * activity is killed before onStop.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveState();
        retained = false;
    }

    private int displayRotation = -1;

    /**
     * For expandable lists, the manager's last recorded status picks the next step: EXPANDED
     * expands again and SAVED reloads with a one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            ActivityHelper.resume();
            PlaylistStatus status = Podcast27084_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The manager reads the list from its static slot, so the slot is filled before the SAVE
     * action starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev626263.app689520.Podcast27084.PlaylistManager.action.SAVE", null, this,
                Podcast27084_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.FILENAME",
                "Podcast27084_playlist.json");
        Podcast27084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back under the same keys; the description's scroll offset is
     * captured only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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
     * Order matters: the playlist is saved unless the manager is already saving or expanding, the
     * sync is cancelled, the audio binding is released, the adapter drops the cache service before
     * the cache is saved and unbound, and then the receivers are removed so no broadcast reaches a
     * stopped screen.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (Podcast27084_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheService(null);
        }

        // Runs before the unbind below, while audioCacheService still holds the bound service.
        AudioCacheService.saveCacheIfNeeded(Podcast27084.this, audioCacheService);

        if (cacheConnected || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Scrolls to the "listIndex" row saved in this activity's own preferences, or to row 0 when
     * none is stored.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is, together with the playlist's state
     * name and current index, in this activity's preferences with a blocking commit; nothing is
     * written before the layout manager exists.
     */
    private void saveState()
    {
        int index = 0;
        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

}
