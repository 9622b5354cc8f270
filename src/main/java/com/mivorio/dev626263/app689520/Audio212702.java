/*
 * An audio page that hands its name, playlist manager class, the manager's prefix, its title and
 * its track array ids to AudioPage, and routes load intents and the current playlist to
 * Audio212702_PlaylistManager's static methods.
 */
package com.mivorio.dev626263.app689520;

import android.content.Intent;

/** An audio page: its tracks and the player, without track info. */
public class Audio212702 extends AudioPage {
    public Audio212702() {
        // The four array ids are told apart only by position: files, titles, descriptions, types.
        super("Audio212702", Audio212702_PlaylistManager.class, Audio212702_PlaylistManager.getPrefix(), R.string.Audio212702_activity_title,
                new int[] {R.array.Audio212702_track_files, R.array.Audio212702_track_titles, R.array.Audio212702_track_descriptions,
                    R.array.Audio212702_track_types});
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio212702_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio212702_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagerPlaylist(final Playlist playlist) {
        Audio212702_PlaylistManager.setPlaylist(playlist);
    }
}
