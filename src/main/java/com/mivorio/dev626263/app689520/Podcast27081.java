/*
 * Shows a podcast's episodes in a RecyclerView and, from that list, drives playback, download
 * caching, ringtone setting and a track-info dialog. onStart binds the player service and the
 * cache service and registers four local broadcast receivers. onStop saves an expandable playlist,
 * cancels the sync task, unbinds both services and unregisters the receivers. The playlist is
 * either built from resource arrays or loaded and expanded by Podcast27081_PlaylistManager, which
 * reports through PlaylistManagerReceiver and passes the result through its static
 * current-playlist slot. Once the services are bound, CacheRefreshTask brings each cached item's
 * status in line with the player, and the rows are redrawn from it.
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

/**
 * The activity is its own click, long-press, adapter-callback and context listener, so refreshList
 * passes it to EpisodeAdapter three times. Context-menu entries carry the action in their group id
 * and the playlist index in their item id.
 */
public class Podcast27081
extends MivorioActivity
implements View.OnClickListener,
    RecyclerListeners.ItemClickListener,
    RecyclerListeners.ItemMenuListener,
    EpisodeAdapter.AdapterCallback,
    EpisodeAdapter.AdapterContextListener
{
    /**
     * Static, so it is shared by every instance. When false, the download entries are left out of
     * the context menu, while cancel, stream and the other entries still appear.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Consulted only by isParentReachable, with the "material" argument.
     */
    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet read; onCreate fills it from AppUtils.getAccentColor, and the share
     * fallbacks pass it to AppUtils.getTitle.
     */
    int accentColor;
    /**
     * Only onCreate sets this, to false. refreshList and the player connection reset it after
     * acting on it.
     */
    private boolean autoPlay;
    /**
     * Index taken from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is
     * consumed once, either when the player connects or when refreshList runs with a bound player,
     * and is then reset to -1 so a later reconnect does not play it again.
     */
    private int autoPlayTrack;
    /**
     * Taken from the binder's serviceReference on connect. It stays null until then, and onDestroy
     * sets it back to null, so every use is null-checked.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on cache connect and cleared in onStop. Many menu and sync paths fall back to explicit
     * intents, or do nothing, while it is null.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playerType;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    private int savedPosition;
    private int lastPosition;
    /**
     * Set true only by the cache connection callback. Together with cacheServiceRequested it stops
     * onStart from binding twice and tells onStop whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * True from the moment onStart asks for the bind, before the connection arrives, so a bind
     * still in flight is released in onStop too.
     */
    private boolean cacheServiceRequested;
    /**
     * Connection flag for the player. onServiceDisconnected clears only this flag and leaves
     * audioService set.
     */
    private boolean audioServiceConnected;
    /**
     * True while a bind to the player has been requested but not yet connected. playTrack and
     * onStart check it so they do not issue a second bind.
     */
    private boolean serviceStarting;
    /**
     * These three flags start false, so the ringtone, notification and alarm context groups (1 to
     * 3) do nothing unless the flags are changed.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Controls the share action in the options menu; shareMenuEnabled controls the share entry in
     * the context menu.
     */
    private boolean optionsShareEnabled;
    /**
     * Never assigned in the code shown, and onStop sets it to null; the progress runnable and the
     * POSITION_CHANGED handler both skip their work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily from R.id.time_current by whichever path first needs it.
     */
    private TextView currentTimeView;
    /**
     * Flips on every blink tick and picks whether the next tick shows or hides the time view.
     */
    private boolean timeBlinkState;
    private BlinkTimer timeBlinker;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity. Track-info
     * callbacks use it to reach dialog and field updates.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation;
    private Runnable progressUpdater;
    /**
     * Holds the most recent sync task. Each trigger replaces it with a new task, and onStop
     * cancels only the one held here.
     */
    private CacheRefreshTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private TextView titleView;
    /**
     * Last status or error text shown in the title view; it is saved in the bundle and restored in
     * onCreate.
     */
    private String statusText;
    /**
     * A single Toast reused by setRepeatMode.
     */
    private Toast toast;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2); onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved across recreation and applied after
     * layout in onPrepareDialog.
     */
    int scrollY;
    /**
     * The fields from here down to trackDescription hold the text for the track-info dialog. They
     * are filled by fillTrackInfo or the tag callback, and they are saved and restored through the
     * bundle so a rebuilt dialog can show them again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * -1 when no ringtone request is pending. Otherwise it holds context group 1, 2 or 3, and that
     * same number is the storage-permission request code that onRequestPermissionsResult switches
     * on.
     */
    private int pendingGroup;
    /**
     * Playlist index for the pending ringtone request; -1 when none.
     */
    private int pendingItemId;
    /**
     * Item whose track info is being fetched. It is saved as "GettingTrackInfo", so a recreated
     * activity loads its playlist fresh and the progress dialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog (id 2) is meant to be shown. It gates onPrepareDialog(2) and is
     * saved in the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The running info or metadata fetch. The progress dialog's cancel and onDestroy cancel it
     * through this field.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile so that a write made on one thread is seen by reads on another. The metadata
     * listener sets it when a status page can't be fetched or read, and isNewUri then skips that
     * URL.
     */
    volatile String lastBadUri;
    private int toolbarColor;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the manager.
     * It turns on the refresh action and the playlist saving in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and reset false by onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item kept so the spinner can be put in and taken out as its action view; null when
     * the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * The -1 defaults below mean "unset" or "none" for the colour, the pending ringtone request,
     * the rotation and the auto-play track.
     */
    public Podcast27081() {
        this.accentColor = -1;
        this.pendingGroup = -1;
        this.pendingItemId = -1;
        this.playerType = PlayMode.STREAM;
        this.toast = null;
        this.savedPosition = -536870913;
        this.lastPosition = -536870913;
        this.audioServiceConnected = false;
        this.serviceStarting = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.optionsShareEnabled = true;
        this.timeBlinkState = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Player connection: it adopts or hands over the playlist, starts a sync, and then carries
        // out any pending auto-play.
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder is expected to be a ServiceBinder whose serviceReference yields the
                // AudioService instance.
                Podcast27081.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Podcast27081.this.audioServiceConnected = true;
                // If the player already holds a non-empty playlist that isSamePlaylist with this
                // one, the player's object is adopted so both share one current index and state.
                // If its playlist is null or empty, this one is handed over. If it holds a
                // different non-empty playlist, that playlist is left alone.
                if (Podcast27081.this.playlist != null && Podcast27081.this.audioService != null) {
                    final Playlist playerPlaylist = Podcast27081.this.audioService.getPlaylist();
                    if (playerPlaylist != null && playerPlaylist.size() != 0) {
                        if (Podcast27081.this.playlist.isSamePlaylist(playerPlaylist)) {
                            Podcast27081.this.playlist = playerPlaylist;
                            // The same value 2 that the play intents built here send as
                            // PLAYER_TYPE.
                            Podcast27081.this.audioService.playerType = 2;
                            Podcast27081.this.audioService.setActive(true);
                            final EpisodeAdapter adapter = (EpisodeAdapter)Podcast27081.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playerPlaylist);
                            }
                        }
                    }
                    else {
                        Podcast27081.this.audioService.setPlaylist(Podcast27081.this.playlist);
                        Podcast27081.this.audioService.playerType = 2;
                        Podcast27081.this.audioService.setActive(true);
                    }
                    // The sync needs the player's current item, so it is started again once the
                    // player is known.
                    Podcast27081.this.cacheTask = new CacheRefreshTask();
                    if (Podcast27081.this.cacheTask != null) {
                        Podcast27081.this.cacheTask.execute((Object[])new Void[0]);
                    }
                    // An explicit track wins over the plain flag. For example, AutoPlayTrack 3
                    // calls playTrack(3), and then both the track and the flag are reset.
                    if (Podcast27081.this.autoPlayTrack >= 0) {
                        Podcast27081.this.playTrack(Podcast27081.this.autoPlayTrack);
                        Podcast27081.this.autoPlayTrack = -1;
                        Podcast27081.this.autoPlay = false;
                    }
                    else if (Podcast27081.this.autoPlay) {
                        Podcast27081.this.playTrack(0);
                        Podcast27081.this.autoPlay = false;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can compute the visibility of
                // goto_current_track again now that the player is bound.
                Podcast27081.this.supportInvalidateOptionsMenu();
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                Podcast27081.this.audioServiceConnected = false;
            }
        };
        // Cache connection: it points the service at its files, passes the service to the adapter
        // and starts a sync.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                Podcast27081.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Podcast27081.this.cacheServiceBound = true;
                // onStart repeats these two calls when the service is already bound at start.
                Podcast27081.this.cacheService.setCurrentFile("audio_cache.dat");
                Podcast27081.this.cacheService.startMergeAndDelete("Podcast27081_cache.dat");
                // Makes the player active again only when it holds this screen's playlist.
                if (Podcast27081.this.audioService != null && Podcast27081.this.playlist != null && Podcast27081.this.playlist.isSamePlaylist(Podcast27081.this.audioService.getPlaylist())) {
                    Podcast27081.this.audioService.setActive(true);
                }
                final EpisodeAdapter adapter = (EpisodeAdapter)Podcast27081.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheService(Podcast27081.this.cacheService);
                }
                // Sync again, since both the cache map and the player may now be present.
                Podcast27081.this.cacheTask = new CacheRefreshTask();
                if (Podcast27081.this.cacheTask != null) {
                    Podcast27081.this.cacheTask.execute((Object[])new Void[0]);
                }
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // Drops the adapter's cache reference so rows stop reading a service that has gone
                // away.
                Podcast27081.this.cacheServiceBound = false;
                Podcast27081.this.cacheSnapshot = null;
                final EpisodeAdapter adapter = (EpisodeAdapter)Podcast27081.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheService((CacheSnapshot)null);
                }
            }
        };
        // Each tick flips the current-time view between visible and invisible. Starting from
        // false, the first tick hides it and the next tick shows it again.
        this.timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Podcast27081.this.currentTimeView != null) {
                    if (Podcast27081.this.timeBlinkState) {
                        Podcast27081.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Podcast27081.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Podcast27081.this.timeBlinkState = !Podcast27081.this.timeBlinkState;
                }
            }
        });
        // Updates the seek bar and the time label from the player, then posts itself again one
        // second later, only while the player is playing, so the loop ends by itself on pause or
        // stop.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Podcast27081.this.audioService != null && Podcast27081.this.seekBar != null) {
                    final int position = Podcast27081.this.audioService.getCurrentPosition();
                    // -1 means the player has no position; the label then shows "0:00".
                    if (position != -1) {
                        Podcast27081.this.seekBar.setProgress(position);
                        if (Podcast27081.this.currentTimeView == null) {
                            Podcast27081.this.currentTimeView = (TextView)Podcast27081.this.findViewById(R.id.time_current);
                        }
                        if (Podcast27081.this.currentTimeView != null) {
                            Podcast27081.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                    else {
                        Podcast27081.this.seekBar.setProgress(position);
                        if (Podcast27081.this.currentTimeView == null) {
                            Podcast27081.this.currentTimeView = (TextView)Podcast27081.this.findViewById(R.id.time_current);
                        }
                        if (Podcast27081.this.currentTimeView != null) {
                            Podcast27081.this.currentTimeView.setText("0:00");
                        }
                    }
                    if (Podcast27081.this.audioService.isPlaying()) {
                        Podcast27081.this.seekBar.postDelayed(Podcast27081.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * requestCode is the PendingIntent's request code. Intents differing only in their extras count
     * as equal when PendingIntents are looked up. With flags 0, a repeated code would return the
     * earlier PendingIntent with its old track index, which is why callers pass
     * RequestCodes.next().
     */
    static PendingIntent pendingPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        // getService, so firing the PendingIntent delivers the play intent straight to
        // AudioService.
        return PendingIntent.getService(context, requestCode, playIntent(context, playlist, trackIndex, title), 0);
    }
    
    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's key prefix and an optional title.
     */
    private static Intent playIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action" + ".PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev626263.app689520." + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev626263.app689520." + "extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev626263.app689520." + "extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev626263.app689520." + "extra.PLAYLIST_MANAGER_PREFIX", Podcast27081_PlaylistManager.getKeyPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev626263.app689520." + "extra.TITLE", title);
        }
        // The nested PendingIntent wraps the manager intent built by createLoadIntent for the
        // saved playlist file.
        final Intent loadIntent = Podcast27081_PlaylistManager.createLoadIntent(context, "Podcast27081_playlist.json");
        // This needs its own fresh request code, for the same reason given on pendingPlayIntent.
        final int next = RequestCodes.next();
        intent.putExtra("com.mivorio.dev626263.app689520." + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, next, loadIntent, 0));
        return intent;
    }
    
    // Builds "Listening to ..." text: title, optional (artist, album, date) and the URL.
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        // A null item gives empty text, which still passes through the listening_to template.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.author;
                final String album = audioItem.album;
                final String date = audioItem.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                // Parts are joined by ", " inside parentheses. For example, title "Ep 1" with
                // album "B" and no artist or date gives "Ep 1 (B)", and then " " and the URL
                // follow.
                if (hasArtist || hasAlbum || hasDate) {
                    String s = title + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and formatted with DateUtils for the
                            // device locale.
                            s = s + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasDate) {
                            s = s + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    }
                    else {
                        s = s + album;
                        if (hasDate) {
                            s = s + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    }
                    title = s + ")";
                }
                // Title and URL are joined with one space.
                text = (title.length() > 0 ? title + " " : title) + audioItem.url;
            }
            else {
                // With no title, the URL alone is used when it is non-empty; otherwise the text
                // stays empty.
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }
    
    /**
     * Storage permission step of a ringtone request. Once the permission is held, it maps group 1,
     * 2 and 3 to ringtone types 1, 2 and 4 and calls setAsRingtone. While the permission is
     * missing, it asks for it and leaves the pending fields for onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(final int pendingGroup, final int pendingItemId) {
        this.pendingGroup = pendingGroup;
        this.pendingItemId = pendingItemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The system says a rationale is due, so the request is first explained in a confirm
            // dialog. OK asks for the permission; Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field is passed as the request code; it equals the parameter
                                // unless it changed while the dialog was open.
                                ActivityCompat.requestPermissions(Podcast27081.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast27081.this.pendingGroup);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast27081.this.pendingGroup = -1;
                                Podcast27081.this.pendingItemId = -1;
                                break;
                            }
                            default: {
                                Podcast27081.this.pendingGroup = -1;
                                Podcast27081.this.pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Podcast27081.this.pendingGroup = -1;
                        Podcast27081.this.pendingItemId = -1;
                    }
                });
                return;
            }
            // Requested directly, with the group as request code; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingGroup);
            return;
        }
        switch (pendingGroup) {
            case 1: {
                this.setAsRingtone(pendingItemId, 1);
                break;
            }
            case 2: {
                this.setAsRingtone(pendingItemId, 2);
                break;
            }
            case 3: {
                // Group 3 is the alarm entry, which is ringtone type 4, not 3.
                this.setAsRingtone(pendingItemId, 4);
                break;
            }
        }
        // Cleared after an immediate run so a later result cannot repeat it.
        this.pendingGroup = -1;
        this.pendingItemId = -1;
    }
    
    /**
     * Asks the manager service to load the saved playlist JSON, with msValue as its maximum age in
     * milliseconds. onCreate and onRestart pass 86400000 (24 h), and onCreate passes 0 when the
     * info dialog is open or pending. The outcome returns as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expand.
     */
    private void loadPlaylist(final long msValue) {
        final Intent intent = new Intent("com.mivorio.dev626263.app689520." + "Podcast27081" + ".PlaylistManager.action" + ".LOAD", null, this, Podcast27081_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev626263.app689520." + "PlaylistManager.extra.FILENAME", "Podcast27081_playlist.json");
        intent.putExtra("com.mivorio.dev626263.app689520." + "PlaylistManager.extra.MAX_AGE_MILLISECS", msValue);
        this.startService(intent);
    }
    
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        // The pending fields are cleared first, so a state save from here on no longer records an
        // unfinished fetch.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posted through the handler because this runs from the fetch listener; the progress
            // dialog (3) is removed before the info dialog (2) is shown.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast27081.this.removeDialog(3);
                    Podcast27081.this.fillTrackInfo(audioItem, listenerStats);
                    Podcast27081.this.scrollY = 0;
                    Podcast27081.this.showingTrackInfo = true;
                    Podcast27081.this.showDialog(2);
                    Podcast27081.this.isNewUri(audioItem.url);
                }
            });
        }
    }
    
    /**
     * Fills the info fields for a live item. The artist, album and year are always cleared, so
     * those sections are hidden in onPrepareDialog.
     */
    private void fillTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        String trackShoutcast;
        // The comparison is by reference, so only the exact object returned by
        // ListenerStats.empty() counts as having no stats.
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is added under the item title after a blank line, giving
            // "Item title", an empty line and then "Stream title".
            this.trackTitle = listenerStats.getTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + listenerStats.getTitle() : audioItem.title;
            // One line for each of: online or offline, current and unique listeners, peak, maximum
            // and bitrate, joined with the platform line separator.
            trackShoutcast = this.getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + this.getString(R.string.metadata_current_listeners, new Object[] { listenerStats.currentListeners, listenerStats.uniqueListeners })
                    + lineSeparator + this.getString(R.string.metadata_peak_listeners, new Object[] { listenerStats.peakListeners })
                    + lineSeparator + this.getString(R.string.metadata_max_listeners, new Object[] { listenerStats.maxListeners })
                    + lineSeparator + this.getString(R.string.metadata_bitrate, new Object[] { listenerStats.bitrate });
        }
        else {
            this.trackTitle = audioItem.title;
            trackShoutcast = "";
        }
        this.trackShoutcast = trackShoutcast;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }
    
    /**
     * Applies the mode to the player and to this playlist, then stores its enum name under
     * REPEAT_MODE, and commit() writes synchronously. One Toast is reused so quick repeated taps
     * replace its text instead of queueing toasts. A null or empty message shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // A preferences file shared under the SoundBoardActivity name, not this activity's own
        // getPreferences file.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev626263.app689520.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }
    
    /**
     * The same listener serves both buttons, and its which argument tells OK (BUTTON_POSITIVE)
     * from Cancel (BUTTON_NEGATIVE). Dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * True only while the cache service is bound, the stored name is non-empty and that file
     * exists in the service's cache directory. The sync task calls it on its background thread.
     */
    private boolean isCachedFile(final String storedName) {
        return this.cacheService != null && storedName != null && storedName.length() > 0 && new File(this.cacheService.getCacheDirectory(), storedName).exists();
    }
    
    /**
     * True for any non-null URL other than lastBadUri.
     */
    private boolean isNewUri(final String url) {
        return url != null && !url.equals(this.lastBadUri);
    }
    
    /**
     * System-settings step of a ringtone request, used when the app can't yet write settings. OK
     * opens the system screen for this package with request code 50, and onActivityResult then
     * continues with the storage step if the permission was granted. Cancel or dismissing clears
     * the pending request.
     */
    private void requestWriteSettingsThenSet(final int pendingGroup, final int pendingItemId) {
        this.pendingGroup = pendingGroup;
        this.pendingItemId = pendingItemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast27081.this.pendingGroup = -1;
                        Podcast27081.this.pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev626263.app689520"));
                        Podcast27081.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Podcast27081.this.pendingGroup = -1;
                        Podcast27081.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Podcast27081.this.pendingGroup = -1;
                Podcast27081.this.pendingItemId = -1;
            }
        });
    }
    
    // Carries the current track and state of the player's playlist over to a freshly loaded playlist.
    private void applyPlaylistState(final Playlist newPlaylist) {
        // With no player or no new playlist it does nothing at all.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist playerPlaylist = this.audioService.getPlaylist();
            if (playerPlaylist != null) {
                // When the player's playlist equals the current one, the index transfer is skipped
                // and only the state is copied.
                if (!playerPlaylist.equals(this.playlist)) {
                    // A player on some other playlist is left untouched, and it does not receive
                    // the new one.
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's own index is trusted only while it still points at the player's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URL; for example, an episode that moved from
                    // index 2 to 3 after a refresh is found at 3.
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                    // A lookup that failed (-1) keeps the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs when the player has a playlist. The player gets the new playlist even when
                // it had none.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }
    
    /**
     * Stores the text so onSaveInstanceState keeps it, and shows it in the track-title view.
     * playTrack and onStop reset the cached view reference, so it is looked up again.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    /**
     * Starts playing one track in the player. The index is set on this playlist first, and the
     * item is read from the adapter, whose positions match the playlist indexes. With no adapter,
     * no item or no bound player, only the index changes.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(currentIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            // The player gets this playlist and is marked active before the play intent goes out,
            // so the intent's index refers to this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev626263.app689520." + "extra.TRACK_INDEX", currentIndex);
            if (this.cacheService != null) {
                // Resumes from the position stored in the cache: a stored 90000 adds SEEK_TO
                // 90000, while a negative value means nothing is stored and playback starts from
                // the beginning.
                final int savedPosition = this.cacheService.getPosition(item.url);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev626263.app689520." + "extra.SEEK_TO", savedPosition);
                }
            }
            this.startService(intent);
            // Dropped so the next setStatusText finds the title view again.
            this.titleView = null;
            // A bind is issued only if the player isn't connected yet. serviceStarting marks it
            // for onStart and onStop.
            if (!this.audioServiceConnected) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * index is a playlist index; ringtoneType is 1 ringtone, 2 notification or 4 alarm. Mounted
     * external storage is required. Live streams are refused for every type, and the phone
     * ringtone is refused on devices that report no phone radio.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Starts null; item2 stays null when the playlist has no such index, and then the
            // could-not-get error is shown.
            final AudioItem item = null;
            if (this.playlist != null) {
                AudioItem item2 = item;
                if (this.playlist.isValidIndex(index)) {
                    item2 = this.playlist.getItem(index);
                }
                if (item2 != null) {
                    if (item2.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneHardware() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The file work is done by SetRingtoneService; its outcome is broadcast to
                        // SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev626263.app689520." + "SetRingtoneService" + ".AUDIO_ITEM", item2);
                        intent.putExtra("com.mivorio.dev626263.app689520." + "SetRingtoneService" + ".AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev626263.app689520." + "SetRingtoneService" + ".RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.ringtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Name used in the error toasts. Any type other than 1, 2 or 4 throws
     * IllegalArgumentException, so callers must map group 3 to 4 first.
     */
    private String ringtoneTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * Gives "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_" + "event";
    }
    
    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A skeleton playlist with
     * the name, manual advance, current order, repeat off and the episode item class goes into the
     * manager's static slot first, and the expand intent asks for a save afterwards. The spinner
     * started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev626263.app689520." + "Podcast27081" + ".PlaylistManager.action" + ".EXPAND", null, this.getApplicationContext(), Podcast27081_PlaylistManager.class);
        final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Podcast27081" + "/" + "podcast_playlist_5";
        playlistBuilder.advanceMode = Playlist.AdvancePolicy.MANUAL;
        playlistBuilder.order = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClass = "com.mivorio.dev626263.app689520" + "." + "Podcast27081" + "_" + "Episode";
        Podcast27081_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev626263.app689520." + "PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27081_track_files);
        intent.putExtra("com.mivorio.dev626263.app689520." + "PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27081_track_titles);
        intent.putExtra("com.mivorio.dev626263.app689520." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27081_track_descriptions);
        intent.putExtra("com.mivorio.dev626263.app689520." + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27081_track_types);
        intent.putExtra("com.mivorio.dev626263.app689520." + "PlaylistManager.extra.FILENAME", "Podcast27081_playlist.json");
        intent.putExtra("com.mivorio.dev626263.app689520." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }
    
    /**
     * Binds the current playlist to the list, restores the saved scroll position and then carries
     * out any pending auto-play. Nothing happens before onCreate has set the RecyclerView.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls swap in the playlist and, when one is bound,
        // the cache service.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new EpisodeAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast27081));
        }
        else {
            final EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setCacheService(this.cacheService);
                }
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Playback starts only if the player is stopped, or paused on a different playlist, so
            // an episode of this list that is paused is not restarted. For example, with the
            // player paused on this list and AutoPlayTrack 2, nothing plays and the track is still
            // reset to -1.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlay) {
                    return;
                }
                final boolean samePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist2)) {
                    this.playTrack(0);
                }
            }
            this.autoPlay = false;
        }
    }
    
    /**
     * Playback order, taken from this playlist first, then from the player, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playbackOrder;
            }
            else if (this.audioService != null) {
                order = this.audioService.getPlaybackOrder();
            }
            else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }
    
    /**
     * Scrolls to the "listIndex" row saved by saveListPosition; 0 when nothing is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's state name and current track, in this activity's private preferences. commit()
     * writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True only when the player is bound and holds a playlist that isSamePlaylist with this one.
     * Player broadcasts and the prev and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Before Android 6.0 (M) there is no runtime check, so the answer is always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * refuses the phone ringtone.
     */
    private boolean hasPhoneHardware() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Only MEDIA_MOUNTED counts; a read-only or missing card gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Shows the spinner in the refresh item. If the menu has not been created yet, the request is
     * kept in startProgressWhenReady, and onCreateOptionsMenu starts it then.
     */
    private void startRefreshProgress() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    /**
     * Removes the spinner and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Asks the manager to write this playlist to the JSON file. The playlist goes through the
     * manager's static slot, which is set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev626263.app689520." + "Podcast27081" + ".PlaylistManager.action" + ".SAVE", null, this, Podcast27081_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev626263.app689520." + "PlaylistManager.extra.FILENAME", "Podcast27081_playlist.json");
        Podcast27081_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * position is an adapter position; negatives such as RecyclerView.NO_POSITION (-1) are ignored.
     * With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing episode screen are
     * cleared instead of stacking another copy. The playlist goes through the manager's static
     * slot, not as an extra.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast27081_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast27081_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The launch goes through ActivityHelper.launchAd with an AdLaunchAction that wraps the
        // episode intent.
        ActivityHelper.launchAd(this, new AdLaunchAction(this, intent));
    }
    
    /**
     * Group ids are read back in onContextItemSelected, and the item id carries the playlist index
     * position. Without a bound cache service only the share entry can appear.
     */
    @Override
    public void onCreateItemMenu(final ContextMenu contextMenu, final int position) {
        // Nothing is added for a missing playlist or an invalid index, not even the share entry.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                // This branch covers downloadable, non-asset items that are not yet downloaded.
                // The else branch covers assets, items that can't be downloaded and items already
                // downloaded.
                if (item != null && item.isDownloadable() && !item.isAsset() && !this.cacheService.isDownloaded(item.url)) {
                    if (Podcast27081.downloadMenuEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. "Download and play" is also hidden while it streams. For
                        // example, a QUEUED item gets neither entry but can still get Stream.
                        final boolean canDownload = this.cacheService != null
                                && (status = this.cacheService.getStatus(item.url)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (this.cacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.cacheService != null && this.cacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status2;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = this.cacheService != null
                            && (status2 = this.cacheService.getStatus(item.url)) != CacheItem.CacheStatus.STREAMING
                            && status2 != CacheItem.CacheStatus.DOWNLOADING
                            && status2 != CacheItem.CacheStatus.DOWNLOADED
                            && status2 != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent: the player holds this playlist and position is its current index.
                    final boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                    // In this branch pause and stop follow the player's own playing and paused
                    // state.
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind appears for the current track once the player is past 0 ms, or,
                        // for any other item, when the cache has a stored position above 0.
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.cacheService.getPosition(item.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Here the entries follow the playlist's stored state rather than asking the
                    // player.
                    final boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                    final AudioService.PlaybackState state = this.playlist.state;
                    // Play is hidden only while this very item is the current one and the state is
                    // Playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause is offered while the item is Playing or Preparing; stop is offered
                        // in any state but Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.cacheService.getPosition(item.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for files the cache service reports as downloaded.
                    if (item != null && this.cacheService.isDownloaded(item.url)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast27081_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Passes this activity and "material" to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast27081.appHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If writing
        // is now allowed, the pending request goes on to the storage-permission step; otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingGroup != -1 && this.pendingItemId != -1) {
                    this.setRingtoneWithPermission(this.pendingGroup, this.pendingItemId);
                }
            }
            else {
                this.pendingGroup = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play: hands this playlist to the player and plays from its current index, or from 0
        // without a playlist. Nothing happens while the player is unbound.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev626263.app689520." + "extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev626263.app689520." + "extra.PLAYER_TYPE", 2);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        }
        else {
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            if (id == R.id.prev) {
                // When the player holds this playlist, the service moves to the previous track.
                // Otherwise only this playlist's cursor moves, the rows are redrawn and nothing
                // plays.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previousTrack();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.next) {
                // Same split as prev: the service skips forward, or only the cursor advances with
                // MANUAL advance mode.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time. Without a playlist the cycle starts from OFF, so the first tap gives
                // ONE_TRACK.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // An item id of -1 means the entry was not built by onCreateItemMenu, so the base class
        // handles it.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 opens the progress dialog; onPrepareDialog(3) then starts the fetch for
        // pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone groups: when settings can already be written, the request goes straight to
            // the storage-permission step; otherwise the write-settings screen is requested first.
            // Either way the result comes back asynchronously.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsThenSet(1, itemId);
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsThenSet(2, itemId);
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsThenSet(3, itemId);
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(itemId);
                        if (item2 != null) {
                            // The share text comes from describeItem; the app-title fallback
                            // applies only when that text is empty.
                            String s = this.describeItem(item2);
                            if (s.length() == 0) {
                                s = this.getString(R.string.listening_to, new Object[] { AppUtils.getTitle(this, this.accentColor) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: when the download finishes, the cache service fires the
            // PendingIntent, which plays this index. Without a bound cache service the same
            // request goes out as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent
            // attached. Live items are skipped.
            case 11:
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isDownloadable() && !item3.source.isLive()) {
                        // A fresh request code, so the PendingIntent carries this index and not
                        // one cached from an earlier request.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent pendingPlayIntent = pendingPlayIntent(this, this.playlist, itemId, item3.title, requestCode);
                        if (pendingPlayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item3.url, false, true, pendingPlayIntent);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev626263.app689520." + "AudioCache" + ".action" + ".DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev626263.app689520." + "extra.FROM_URI", item3.url);
                                intent.putExtra("com.mivorio.dev626263.app689520." + "extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev626263.app689520." + "extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: this goes to the bound service, or to a DOWNLOAD intent with AUTOPLAY
            // false when the service is not bound.
            case 12:
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isDownloadable() && !item4.source.isLive()) {
                        if (this.cacheService == null) {
                            final Intent intent2 = new Intent("com.mivorio.dev626263.app689520." + "AudioCache" + ".action" + ".DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev626263.app689520." + "extra.FROM_URI", item4.url);
                            intent2.putExtra("com.mivorio.dev626263.app689520." + "extra.AUTOPLAY", false);
                            this.startService(intent2);
                            break;
                        }
                        this.cacheService.requestDownload(item4.url, false);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; without it nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.cacheService.cancelDownload(item5.url);
                    }
                }
                break;
            // Stream and play both start the track through playTrack.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this item is the player's current item in this
                // playlist.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 18:
                // When the item is current, the player seeks to 0 and the cache's stored position
                // is set to 0. Otherwise only the stored position is reset. The rows are redrawn
                // if either happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.urlAt(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.urlAt(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletion goes to the bound cache service, or is sent as a DELETE intent when it
                // is not bound.
                if (this.playlist != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        if (this.cacheService == null) {
                            final Intent intent3 = new Intent("com.mivorio.dev626263.app689520." + "AudioCache" + ".action" + ".DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.mivorio.dev626263.app689520." + "extra.FROM_URI", item6.url);
                            this.startService(intent3);
                            break;
                        }
                        this.cacheService.deleteCached(item6.url);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the event as consumed, even when nothing was done.
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The layout is in place after super.onCreate, so the toolbar title and the RecyclerView
        // can be set up.
        this.setToolbarTitle(R.string.Podcast27081_activity_title);
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        // Records whether a track-info fetch was still pending when the previous instance saved
        // its state.
        boolean pendingItem = false;
        // Restores the info dialog, the fetch and the menu state saved by onSaveInstanceState
        // under the same keys.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUri = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                pendingItem = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.scrollY = bundle.getInt("TrackInfoScrollY", 0);
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play index is read from the intent each time onCreate runs, including after
            // recreation.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlay = false;
        // The manager is idle, so this instance starts the work. An expandable playlist is loaded
        // (maximum age one day, or 0 when the info dialog is involved) and arrives by broadcast. A
        // fixed playlist is built right here from the resource arrays and shown at once.
        if (!Podcast27081_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27081_track_types, R.array.Podcast27081_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMs = 86400000L;
                if (this.showingTrackInfo || pendingItem) {
                    maxAgeMs = 0L;
                }
                this.loadPlaylist(maxAgeMs);
            }
            else {
                final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Podcast27081" + "/" + "podcast_playlist_5";
                final Playlist.Builder resourceBuilder = playlistBuilder.withResources(this, R.array.Podcast27081_track_files, R.array.Podcast27081_track_titles, R.array.Podcast27081_track_descriptions, R.array.Podcast27081_track_types);
                resourceBuilder.advanceMode = Playlist.AdvancePolicy.MANUAL;
                resourceBuilder.order = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClass = "com.mivorio.dev626263.app689520" + "." + "Podcast27081" + "_" + "Episode";
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27081_track_types, R.array.Podcast27081_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast27081_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The inline ad is loaded into contentAdLayout; onDelayedAdLoad repeats this.
        ActivityHelper.loadInlineAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the current display rotation in the rotation field.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // The info dialog is inflated once per creation; onPrepareDialog fills trackInfoView
            // each time it is shown. OK or cancel clears showingTrackInfo so it is not restored
            // after recreation.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        Podcast27081.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Podcast27081.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // An indeterminate progress dialog. Cancelling it stops the fetch and removes the
            // dialog, so the next showDialog(3) builds a new one and starts a new fetch.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Podcast27081.this.pendingTask != null) {
                            Podcast27081.this.pendingTask.cancel(true);
                            Podcast27081.this.pendingTask = null;
                            Podcast27081.this.pendingItem = null;
                            Podcast27081.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is pinned to the toolbar with its own icon; otherwise it is taken out of the menu.
        if (this.optionsShareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item is there.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument onCreateOptionsMenu overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityHelper.loadInlineAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        // Cancels an unfinished fetch and drops the player reference, so fetch callbacks and late
        // code paths find no service.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Opens the episode screen for the player's current track, going straight to
            // startActivity rather than through the ad launch. A toast is shown if this playlist
            // is not in the player or has no current index.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        final Intent intent = new Intent(this, Podcast27081_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast27081_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshList can restore it after the
                // expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat options apply without a toast; without a playlist they are left to
                // the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text preference order: the player's current title (skipping the no_track
                // placeholder) plus its URL; then describeItem for this playlist's current item;
                // then the app title inside listening_to.
                String title = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String currentTitle = this.audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        // The URL is added after a space, or on its own when no title was used.
                        title += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.describeItem(this.playlist.getCurrentItem());
                }
                String s = title;
                if (title.length() == 0) {
                    s = this.getString(R.string.listening_to, new Object[] { AppUtils.getTitle(this, this.accentColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items fall through to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and track state each time the screen pauses.
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the track fields. Each section's heading, divider and text
        // are shown together (0 is View.VISIBLE) or hidden together (8 is View.GONE) depending on
        // whether that field is non-empty.
        if (id == 2) {
            // Skipped unless the dialog is meant to be showing and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                if (this.trackTitle != null && this.trackTitle.length() > 0) {
                    text = this.trackTitle;
                }
                else {
                    // A null or empty title shows the track_has_no_title string.
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(0);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackArtist);
                    textView2.setVisibility(0);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(8);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(8);
                }
                if (textView2 != null) {
                    textView2.setVisibility(8);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(0);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(0);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackAlbum);
                    textView3.setVisibility(0);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(8);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(8);
                }
                if (textView3 != null) {
                    textView3.setVisibility(8);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(0);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(0);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackYear);
                    textView4.setVisibility(0);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(8);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(8);
                }
                if (textView4 != null) {
                    textView4.setVisibility(8);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(0);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(0);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackShoutcast);
                    textView5.setVisibility(0);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(8);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(8);
                }
                if (textView5 != null) {
                    textView5.setVisibility(8);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(0);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(0);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackDescription);
                    textView6.setVisibility(0);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll is applied after the dialog's layout, when the
                        // content height is known.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Podcast27081.this.scrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(8);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(8);
                }
                if (textView6 != null) {
                    textView6.setVisibility(8);
                }
            }
        }
        else if (id == 3) {
            // Starts the fetch that the progress dialog waits for, choosing the task by item kind:
            // live items, bundled assets and other URLs.
            final AudioItem item = this.pendingItem;
            // With no pending item, the dialog is removed through a post rather than during its
            // own prepare call.
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast27081.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            if (item.source.isLive()) {
                // A live URL equal to lastBadUri skips the fetch, and the dialog is shown with
                // empty stats.
                if (this.isNewUri(item.url)) {
                    // pendingItem is set again so a state save during the fetch keeps it.
                    this.pendingItem = item;
                    final MetadataFetchTask.ProgressListener metadataListener = new MetadataFetchTask.ProgressListener() {
                        @Override
                        public void onProgress(final String url, final int errorCode) {
                            // A status page that can't be fetched (-1) or read (-3) is not asked
                            // for again.
                            if (errorCode == -3 || errorCode == -1) {
                                Podcast27081.this.lastBadUri = url;
                            }
                        }

                        @Override
                        public void onComplete(final ListenerStats listenerStats) {
                            Podcast27081.this.showTrackInfo(item, listenerStats);
                        }
                    };
                    final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                    this.pendingTask = metadataFetchTask;
                    metadataFetchTask.execute(new String[] { item.url });
                    return;
                }
                // The URL was marked bad, so the info is shown at once with empty stats.
                this.showTrackInfo(item, ListenerStats.empty());
                return;
            }
            this.pendingItem = item;
            final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                @Override
                public void onTrackInfoReceived(final TrackInfo trackInfo) {
                    // The results are applied through the handler. The reported title is used
                    // unless it is empty, in which case the item's title is used. Unreadable tags
                    // (null) show none.
                    final String title = trackInfo != null ? trackInfo.title : null;
                    final String album = trackInfo != null ? trackInfo.album : null;
                    final String artist = trackInfo != null ? trackInfo.artist : null;
                    final String year = trackInfo != null ? trackInfo.year : null;
                    // Cleared before posting, so a state save made in between does not restart the
                    // fetch.
                    Podcast27081.this.pendingTask = null;
                    Podcast27081.this.pendingItem = null;
                    if (Podcast27081.this.handler != null) {
                        Podcast27081.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Podcast27081.this.removeDialog(3);
                                Podcast27081.this.trackTitle = (title != null && title.length() > 0) ? title : item.title;
                                Podcast27081.this.trackAlbum = album;
                                Podcast27081.this.trackArtist = artist;
                                Podcast27081.this.trackYear = year;
                                Podcast27081.this.trackShoutcast = "";
                                Podcast27081.this.trackDescription = item.description;
                                Podcast27081.this.scrollY = 0;
                                Podcast27081.this.showingTrackInfo = true;
                                Podcast27081.this.showDialog(2);
                            }
                        });
                    }
                }
            };
            // Assets are read from the APK. The path joins audioFolder and the URL, so folder
            // "audio" and URL "ep1.mp3" give "audio/ep1.mp3", and an empty folder uses the URL
            // alone.
            if (item.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                this.pendingTask = assetInfoTask;
                try {
                    final String url = item.url;
                    final String audioFolder = this.playlist.audioFolder;
                    final String path = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + url : url;
                    assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.pendingTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Podcast27081.this.removeDialog(3);
                                Podcast27081.this.fillTrackInfo(item, null);
                                Podcast27081.this.scrollY = 0;
                                Podcast27081.this.showingTrackInfo = true;
                                Podcast27081.this.showDialog(2);
                            }
                        });
                    }
                    return;
                }
            }
            // Any other item has its tags read from its URL by ChannelInfoTask.
            final ChannelInfoTask channelInfoTask = new ChannelInfoTask(trackInfoListener);
            this.pendingTask = channelInfoTask;
            channelInfoTask.execute(new String[] { item.url });
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // "Go to current track" is visible only when the player holds this playlist and it has a
        // current index.
        final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the pending groups set by setRingtoneWithPermission; other
        // codes go to the base class.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result array, as when the request is interrupted, counts as denied, and
                // then nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemId, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingItemId, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Group 3 is the alarm, ringtone type 4.
                    this.setAsRingtone(this.pendingItemId, 4);
                    break;
                }
                break;
            }
        }
        // The request is finished either way, so the pending fields are cleared.
        this.pendingGroup = -1;
        this.pendingItemId = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, the manager's stored status decides what to do:
        // EXPANDED starts a new expand, and SAVED loads the file again with a one-day maximum age.
        if (this.playlistExpandable) {
            ActivityHelper.resume();
            final PlaylistStatus status = Podcast27081_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried over; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The unfinished fetch item is saved so onCreate can force a fresh load and the progress
        // dialog can start again.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read live from the dialog's scrollview, so after recreation the
        // description opens at the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.scrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.scrollY);
            }
        }
        // Every key written here is read back in onCreate under the same name.
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The player mode preference is read again on every start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The player is only bound, and BIND_AUTO_CREATE creates it if needed. The flag blocks a
        // second bind until the connection arrives or onStop releases it.
        if (!this.audioServiceConnected && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.mivorio.dev626263.app689520.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, with bind flags 65; cacheServiceRequested
        // prevents a second request.
        if (!this.cacheServiceBound && !this.cacheServiceRequested) {
            this.cacheServiceRequested = true;
            final Intent intent2 = new Intent("com.mivorio.dev626263.app689520.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent2);
            this.bindService(intent2, this.cacheConnection, 65);
        }
        else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.startMergeAndDelete("Podcast27081" + "_cache.dat");
        }
        // Each receiver is registered only while its field is null, so repeated starts don't
        // register it twice. onStop unregisters each one and sets the field back to null.
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev626263.app689520" + ".AudioCache" + ".broadcast" + ".DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev626263.app689520" + ".AudioCache" + ".broadcast" + ".STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev626263.app689520" + ".AudioCache" + ".broadcast" + ".ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev626263.app689520" + ".AudioCache" + ".broadcast" + ".DELETED");
            intentFilter.addAction("com.mivorio.dev626263.app689520" + ".AudioCache" + ".broadcast" + ".LOADED");
            intentFilter.addAction("com.mivorio.dev626263.app689520" + ".AudioCache" + ".broadcast" + ".CANCELLED");
            intentFilter.addAction("com.mivorio.dev626263.app689520" + ".AudioCache" + ".broadcast" + ".ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev626263.app689520" + "." + "broadcast" + "." + "STATE_CHANGED");
            intentFilter2.addAction("com.mivorio.dev626263.app689520" + "." + "broadcast" + "." + "NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.mivorio.dev626263.app689520" + "." + "broadcast" + "." + "POSITION_CHANGED");
            intentFilter2.addAction("com.mivorio.dev626263.app689520" + "." + "broadcast" + "." + "TRACK_CHANGED");
            intentFilter2.addAction("com.mivorio.dev626263.app689520" + "." + "broadcast" + "." + "ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter2);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev626263.app689520" + ".SetRingtoneService" + ".RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev626263.app689520" + ".SetRingtoneService" + ".ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev626263.app689520" + "." + "Podcast27081" + ".PlaylistManager.broadcast" + ".PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev626263.app689520" + "." + "Podcast27081" + ".PlaylistManager.broadcast" + ".PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev626263.app689520" + "." + "Podcast27081" + ".PlaylistManager.broadcast" + ".PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev626263.app689520" + "." + "Podcast27081" + ".PlaylistManager.broadcast" + ".PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev626263.app689520" + "." + "Podcast27081" + ".PlaylistManager.broadcast" + ".ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Podcast27081_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The flags are reset so the next onStart binds again; a bind not yet connected is released too.
        if (this.audioServiceConnected || this.serviceStarting) {
            this.unbindService(this.audioConnection);
            this.audioServiceConnected = false;
            this.serviceStarting = false;
        }
        final EpisodeAdapter adapter = (EpisodeAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot)null);
        }
        // The cache is saved through the service before it is unbound below.
        AudioCacheService.saveCacheIfNeeded(this, this.cacheService);
        if (this.cacheServiceBound || this.cacheServiceRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceRequested = false;
            // Dropped so no path reaches an unbound service until the next connection.
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references and the spinner are reset, so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // A colour of -1 leaves the stored toolbar colour unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // Sets the audio_main layout, whose recycler and ad views onCreate uses.
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Reacts to cache-service broadcasts: it redraws rows on status changes, warns about deleted
     * files of this playlist, syncs again when a cache file has loaded and shows error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast27081.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev626263.app689520.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Lookup of the downloaded URL in this playlist.
                final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast27081.this.playlist != null) {
                    Podcast27081.this.playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FROM_URI");
                // The toast appears only for a URL that belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 && Podcast27081.this.playlist != null && Podcast27081.this.playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast27081.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.FILENAME");
                // Only the two cache files this screen uses, the shared one and its own, trigger a
                // sync and a redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast27081" + "_cache.dat"))) {
                    Podcast27081.this.cacheTask = new CacheRefreshTask();
                    if (Podcast27081.this.cacheTask != null) {
                        Podcast27081.this.cacheTask.execute((Object[])new Void[0]);
                    }
                    final RecyclerView.Adapter adapter2 = Podcast27081.this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.CANCELLED".equals(action)) {}
            else if ("com.mivorio.dev626263.app689520.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
                // An empty or missing message shows nothing.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast27081.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Reacts to player broadcasts, but only while the player holds this playlist; all others are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast27081.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev626263.app689520.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev626263.app689520.extra.STATE");
                intent.getIntExtra("com.mivorio.dev626263.app689520.extra.PLAYER_TYPE", 0);
                // The rows show the cache map's status, which the sync brings in step with the
                // player.
                Podcast27081.this.cacheTask = new CacheRefreshTask();
                Podcast27081.this.cacheTask.execute((Object[])new Void[0]);
                final RecyclerView.Adapter adapter = Podcast27081.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev626263.app689520.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time label follow the broadcast position, only while the seek
                // bar exists.
                if (Podcast27081.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev626263.app689520.extra.SEEK_POSITION", 0);
                    Podcast27081.this.seekBar.setProgress(seekPosition);
                    if (Podcast27081.this.currentTimeView == null) {
                        Podcast27081.this.currentTimeView = (TextView)Podcast27081.this.findViewById(R.id.time_current);
                    }
                    if (Podcast27081.this.currentTimeView != null) {
                        Podcast27081.this.currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            }
            else if ("com.mivorio.dev626263.app689520.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev626263.app689520.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev626263.app689520.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev626263.app689520.extra.ERROR_MESSAGE");
                // The player's error message replaces the status text in the title view.
                if (errorMessage != null) {
                    Podcast27081.this.setStatusText(errorMessage);
                }
            }
        }
    }
    
    // Syncs the cache service's item states with the playlist and the player.
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Executed with an empty argument array; the inputs are read from the activity's fields.
         */
        public CacheRefreshTask() {
        }
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            boolean changed = false;
            // The services as they are now; onStop and onDestroy may drop the fields while this runs.
            final AudioCacheService cacheService = Podcast27081.this.cacheService;
            final AudioService audioService = Podcast27081.this.audioService;
            // Without a playlist or a bound cache service nothing is synced, and the result is
            // false.
            if (Podcast27081.this.playlist == null || cacheService == null) {
                if (Podcast27081.this.playlist != null) {
                    final AudioCacheService service = Podcast27081.this.cacheService;
                }
            }
            else {
                // Both settings are read once per run, so changes during a run take effect on the
                // next sync.
                final boolean shouldKeepFiles = CacheSettings.shouldKeepFiles();
                final boolean autoDownload = CacheSettings.autoDownload();
                if (audioService != null) {
                    final boolean samePlaylist = Podcast27081.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        // With the player on another playlist, the empty item makes areSame false
                        // for every row here.
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled before each item, so onStop can end a long sync
                    // between items.
                    for (int size2 = Podcast27081.this.playlist.size(), i = 0; i < size2 && !this.isCancelled(); ++i) {
                        final AudioItem item = Podcast27081.this.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean sameItem = AudioItem.areSame(item, currentItem);
                            if (cacheService.hasItem(url)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A keep mark is dropped when keeping is off or its file is gone.
                                // A DOWNLOADED item is marked keep when keeping is on and its file
                                // exists; otherwise it is reset to NONE. For example, a DOWNLOADED
                                // item with keeping on and its file present becomes keep and
                                // counts as a change.
                                if (cacheItem.keep) {
                                    if (!shouldKeepFiles || !Podcast27081.this.isCachedFile(cacheItem.storedName)) {
                                        cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (shouldKeepFiles && Podcast27081.this.isCachedFile(cacheItem.storedName)) {
                                        cacheService.setKeep(url, true);
                                    }
                                    else {
                                        cacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are requested again when auto-download is on and
                                // the item is downloadable and not live. PLAYING, STREAMING or
                                // PAUSED marks are lowered to STOPPED on anything that is not the
                                // player's current item in this playlist, and once it stops.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        cacheService.requestDownload(item.url, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.PAUSED)
                                        && (!samePlaylist || !sameItem || audioService.isStopped())) {
                                    cacheService.setState(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheStatus cacheStatus = null;
                            // Only the player's current item gets a live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped current item
                            // was lowered above.
                            if (samePlaylist) {
                                // Rows that are not the player's current item skip the live-status
                                // step.
                                if (!sameItem) {
                                    continue;
                                }
                                if (audioService.isPlaying()) {
                                    if (audioService.isCurrentStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    // A current item that is neither playing nor paused gets no
                                    // live status here.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setState(url, cacheStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no player bound, only the keep and downloaded housekeeping runs.
                    for (int size3 = Podcast27081.this.playlist.size(), j = 0; j < size3 && !this.isCancelled(); ++j) {
                        final AudioItem item2 = Podcast27081.this.playlist.getItem(j);
                        if (item2 != null) {
                            final String url2 = item2.url;
                            if (cacheService.hasItem(url2)) {
                                final CacheItem cacheItem2 = cacheService.getCacheItem(url2);
                                if (cacheItem2.keep) {
                                    if (shouldKeepFiles && Podcast27081.this.isCachedFile(cacheItem2.storedName)) {
                                        continue;
                                    }
                                    cacheService.setKeep(url2, false);
                                    changed = true;
                                }
                                else if (cacheItem2.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (shouldKeepFiles && Podcast27081.this.isCachedFile(cacheItem2.storedName)) {
                                        cacheService.setKeep(url2, true);
                                    }
                                    else {
                                        cacheService.setState(url2, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is true when any setKeep or setState call above was made.
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            // Rows are redrawn only when the sync changed something and was not cancelled.
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && Podcast27081.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast27081.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Applies the manager's results. A loaded or expanded playlist replaces this one, a missing
     * save file starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the player takes the new one only if
                // it has none or held the old one.
                boolean handToPlayer = Podcast27081.this.audioService != null && (Podcast27081.this.audioService.getPlaylist() == null || Podcast27081.this.audioService.getPlaylist().isSamePlaylist(Podcast27081.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder shuffleMode = Podcast27081.this.getShuffleMode();
                final Playlist currentPlaylist = Podcast27081_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The new playlist comes from the manager's static slot, with repeat off and
                    // the current order kept. Player state is carried over, the list is refreshed
                    // and the playlist is saved.
                    Podcast27081.this.playlist = currentPlaylist;
                    Podcast27081.this.playlist.repeatMode = repeatMode;
                    Podcast27081.this.playlist.playbackOrder = shuffleMode;
                    Podcast27081.this.applyPlaylistState(Podcast27081.this.playlist);
                    Podcast27081.this.refreshList();
                    Podcast27081.this.savePlaylist();
                    if (handToPlayer) {
                        Podcast27081.this.audioService.setPlaylist(Podcast27081.this.playlist);
                        Podcast27081.this.audioService.playerType = 2;
                    }
                    Podcast27081.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist to load, so it is built by expanding instead.
                Podcast27081.this.expandPlaylist();
            }
            else if ("com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToPlayer = Podcast27081.this.audioService != null && (Podcast27081.this.audioService.getPlaylist() == null || Podcast27081.this.audioService.getPlaylist().isSamePlaylist(Podcast27081.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaybackOrder shuffleMode2 = Podcast27081.this.getShuffleMode();
                final Playlist currentPlaylist2 = Podcast27081_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    // Same as the load path but without a save, since expandPlaylist asks the
                    // manager to save after expanding. The spinner stops either way.
                    Podcast27081.this.playlist = currentPlaylist2;
                    Podcast27081.this.playlist.repeatMode = repeatMode;
                    Podcast27081.this.playlist.playbackOrder = shuffleMode2;
                    Podcast27081.this.applyPlaylistState(Podcast27081.this.playlist);
                    Podcast27081.this.refreshList();
                    if (handToPlayer) {
                        Podcast27081.this.audioService.setPlaylist(Podcast27081.this.playlist);
                        Podcast27081.this.audioService.playerType = 2;
                    }
                    Podcast27081.this.supportInvalidateOptionsMenu();
                }
                Podcast27081.this.stopRefreshProgress();
            }
            else {
                if ("com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                if ("com.mivorio.dev626263.app689520.Podcast27081.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("com.mivorio.dev626263.app689520.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus constant; only ERROR_EXPANDING has an effect here.
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING: {
                                Podcast27081.this.stopRefreshProgress();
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
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Registered in onStart for the RINGTONE_SET and ERROR broadcasts of
            // SetRingtoneService.
            if (!"com.mivorio.dev626263.app689520.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev626263.app689520.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
