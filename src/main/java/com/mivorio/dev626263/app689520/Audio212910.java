package com.mivorio.dev626263.app689520;

import android.content.Intent;

/** An audio page with track info; its fields are the ones its callbacks ($16..$19) set. */
public class Audio212910 extends AudioInfoPage {
    volatile String statusMessage;
    boolean trackInfoAvailable;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;

    public Audio212910() {
        super("Audio212910", Audio212910_PlaylistManager.class, Audio212910_PlaylistManager.getActionPrefix(), R.string.Audio212910_activity_title,
                new int[] {R.array.Audio212910_track_files, R.array.Audio212910_track_titles, R.array.Audio212910_track_descriptions,
                    R.array.Audio212910_track_types}, R.string.heading_genre);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio212910_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio212910_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(final Playlist playlist) {
        Audio212910_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ProgressListener newStatsListener(final AudioItem item) {
        return new Audio212910$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
        return new Audio212910$17(this, item);
    }

    @Override
    Runnable newFallback(final AudioItem item) {
        return new Audio212910$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio212910$19(this);
    }

    @Override
    String getBadUri() {
        return this.statusMessage;
    }

    @Override
    String[] getTrackFields() {
        return new String[] {this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoComment, this.infoDescription};
    }

    @Override
    void setTrackFields(final String title, final String artist, final String album, final String genre, final String listeners, final String description) {
        this.infoTitle = title;
        this.infoArtist = artist;
        this.infoAlbum = album;
        this.infoGenre = genre;
        this.infoComment = listeners;
        this.infoDescription = description;
        this.trackInfoAvailable = true;
    }
}
