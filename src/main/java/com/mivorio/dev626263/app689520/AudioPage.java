/*
 * Shows a page's playlist in a RecyclerView and turns user actions into start intents for the
 * shared AudioService. On create it registers for its manager's playlist broadcasts and the
 * player's now-playing text, binds the player and asks the manager to load the saved list. A
 * NOT_LOADED answer makes it ask for an expansion instead. Once the player holds the same
 * playlist, the page uses the player's copy in the adapter.
 */
package com.mivorio.dev626263.app689520;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * An audio page's list (Audio212702 and the Audio2129NN pages). Its playlist comes through the
 * page's own playlist manager: loaded from "<page>_playlist.json", or, when that is missing or a
 * day old, expanded from the page's track arrays and saved. A tap plays a track, the control bar
 * plays, pauses, stops and moves through the list, and track_title shows what the player plays.
 */
public abstract class AudioPage extends MivorioActivity implements EpisodeAdapter.AdapterCallback, EpisodeAdapter.AdapterContextListener {
    private static final String PKG = "com.mivorio.dev626263.app689520.";
    private static final MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();
    // The page's name, which its playlist's id and file start with.
    private final String page;
    private final Class<? extends Service> manager;
    /**
     * Prefix of the manager's actions and broadcasts, e.g. managerPrefix + "action.LOAD" and
     * managerPrefix + "broadcast.PLAYLIST_LOADED".
     */
    private final String managerPrefix;
    private final int titleId;
    // The files, titles, descriptions and types arrays.
    private final int[] trackArrays;
    /**
     * Null until a manager broadcast delivers it; the adapter, the control bar and play all read
     * it.
     */
    Playlist playlist;
    /**
     * Set in onServiceConnected and back to null on disconnect, so every use checks it first.
     */
    AudioService audioService;
    private RecyclerView recyclerView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only four actions are registered: the three playlist answers and
            // NOW_PLAYING_TEXT_CHANGED, which falls to the last branch and sets the title line
            // only when the player is on this page's playlist.
            final String action = intent.getAction();
            // Tested first; the dot in ".PLAYLIST_LOADED" also keeps "PLAYLIST_NOT_LOADED" out of
            // the second test.
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                AudioPage.this.expandPlaylist();
            }
            else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                // Nothing changes while the manager's slot is still empty.
                if (AudioPage.this.getManagerPlaylist() != null) {
                    AudioPage.this.playlist = AudioPage.this.getManagerPlaylist();
                    ((EpisodeAdapter) AudioPage.this.recyclerView.getAdapter()).setPlaylist(AudioPage.this.playlist);
                    // Then swaps in the player's copy if the player holds the same playlist.
                    AudioPage.this.adoptPlayerPlaylist();
                }
            }
            else if (AudioPage.this.isPlayingThisPlaylist()) {
                ((TextView) AudioPage.this.findViewById(R.id.track_title)).setText(intent.getStringExtra(PKG + "extra.TITLE"));
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder comes from AudioService.onBind, and its reference gives the running
            // service instance.
            AudioPage.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            AudioPage.this.adoptPlayerPlaylist();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            AudioPage.this.audioService = null;
        }
    };

    AudioPage(final String page, final Class<? extends Service> manager, final String managerPrefix, final int titleId, final int[] trackArrays) {
        this.page = page;
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.titleId = titleId;
        this.trackArrays = trackArrays;
    }

    // The manager's load intent (no age check) and its playlist slot.
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(this.titleId);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no playlist; the receiver hands one over when the manager
        // answers.
        this.recyclerView.setAdapter(new EpisodeAdapter(this, this, this, null, null, R.layout.podcast_list_row_podcast27081));
        // The player's broadcast uses the app's package prefix and the manager's use
        // managerPrefix, so this one filter covers both senders.
        final IntentFilter filter = new IntentFilter(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        for (final String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(this.managerPrefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
        // BIND_AUTO_CREATE creates the player if it isn't running; audioService is filled later,
        // when the connection is made.
        this.bindService(new Intent(PKG + "audio.action.START", null, this, AudioService.class), this.audioConnection, BIND_AUTO_CREATE);
        // With no age given, the manager takes a file up to a day old.
        this.startService(new Intent(this.managerPrefix + "action.LOAD", null, this, this.manager)
                .putExtra(PKG + "PlaylistManager.extra.FILENAME", this.page + "_playlist.json"));
    }

    @Override
    protected void onDestroy() {
        // Unregistering and unbinding first keeps broadcasts and the connection from reaching a
        // destroyed page.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        this.unbindService(this.audioConnection);
        super.onDestroy();
    }

    // The manager builds the playlist from the track arrays and saves it.
    private void expandPlaylist() {
        final Playlist.Builder builder = new Playlist.Builder(this);
        // A fresh playlist named "<page>/audio_playlist" takes the manager's slot before EXPAND is
        // sent.
        builder.name = this.page + "/audio_playlist";
        this.setManagerPlaylist(builder.build());
        // trackArrays must hold four resource ids in this order: files, titles, descriptions,
        // types.
        this.startService(new Intent(this.managerPrefix + "action.EXPAND", null, this, this.manager)
                .putExtra(PKG + "PlaylistManager.extra.FILES_RES_ID", this.trackArrays[0])
                .putExtra(PKG + "PlaylistManager.extra.TITLES_RES_ID", this.trackArrays[1])
                .putExtra(PKG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", this.trackArrays[2])
                .putExtra(PKG + "PlaylistManager.extra.TRACK_TYPES_RES_ID", this.trackArrays[3])
                .putExtra(PKG + "PlaylistManager.extra.FILENAME", this.page + "_playlist.json")
                .putExtra(PKG + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    // Whichever of binding and loading comes last: when the player holds this playlist, the page
    // takes the player's copy, so its cursor is the playing track and the title line shows it.
    private void adoptPlayerPlaylist() {
        if (this.isPlayingThisPlaylist()) {
            this.playlist = this.audioService.getPlaylist();
            ((EpisodeAdapter) this.recyclerView.getAdapter()).setPlaylist(this.playlist);
            // The title line changes only when the player has a track; otherwise it keeps its
            // text.
            if (this.audioService.hasCurrentTrack()) {
                ((TextView) this.findViewById(R.id.track_title)).setText(this.audioService.getCurrentTitle());
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides have a playlist and isSamePlaylist matches them.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // The player loads the playlist through the manager when it doesn't hold it.
    private void play(final int index) {
        final Intent loadIntent = this.createLoadIntent(this.page + "_playlist.json");
        // PLAYLIST_ID lets the player tell whether it holds this list already; if it doesn't, it
        // uses the load intent and the prefix to wait for the manager.
        this.startService(new Intent(PKG + "audio.action.PLAY", null, this, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", index)
                .putExtra(PKG + "extra.PLAYLIST_ID", this.playlist.id)
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", this.managerPrefix)
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)));
    }

    @Override
    public void onItemClick(final int position) {
        this.play(position);
    }

    @Override
    public void onCreateItemMenu(final ContextMenu menu, final int position) {
    }

    /**
     * The control bar. Play plays the current track (the first when none is); when another
     * playlist is playing, prev and next only move this playlist's cursor.
     */
    public void onClick(final View view) {
        final int id = view.getId();
        final AudioService player = this.audioService;
        if (id == R.id.play && this.playlist != null) {
            // A playlist whose current index is -1 starts at track 0.
            this.play(Math.max(this.playlist.getCurrentIndex(), 0));
        }
        else if ((id == R.id.pause || id == R.id.stop) && player != null) {
            // Pause and stop reach the player whatever playlist it holds; their action strings
            // come from the bound instance, so they need a binding.
            this.startService(new Intent(id == R.id.pause ? player.getPauseAction() : player.getStopAction(), null, this, AudioService.class));
        }
        else if ((id == R.id.prev || id == R.id.next) && this.isPlayingThisPlaylist()) {
            // When the player is on this list, moving goes through the player so the new track is
            // played.
            this.startService(new Intent(id == R.id.prev ? player.getPrevAction() : player.getNextAction(), null, this, AudioService.class));
        }
        else if (id == R.id.prev && this.playlist != null) {
            // Otherwise only the page's cursor moves and nothing is played; the next Play starts
            // from there.
            this.playlist.previousTrack();
        }
        else if (id == R.id.next && this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(this.titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
