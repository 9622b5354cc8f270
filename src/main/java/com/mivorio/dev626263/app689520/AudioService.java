package com.mivorio.dev626263.app689520;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlists. For now it only takes the playlist managers' news: the player keeps the
 * playlist a manager loaded last, and learns which playlist was expanded since (it gets the
 * playlist as it was before, so a player still holding it reloads it).
 */
public class AudioService extends Service {
    static volatile Playlist loadedPlaylist;

    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
