package com.mivorio.dev626263.app689520;

import android.content.Intent;

/** An audio page with track info; its fields are the ones its callbacks ($16..$19) set. */
public class Audio212902 extends AudioInfoPage {
    volatile String metadataError;
    boolean trackInfoReady;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;

    public Audio212902() {
        super("Audio212902", Audio212902_PlaylistManager.class, Audio212902_PlaylistManager.getPrefix(), R.string.Audio212902_activity_title,
                new int[] {R.array.Audio212902_track_files, R.array.Audio212902_track_titles, R.array.Audio212902_track_descriptions,
                    R.array.Audio212902_track_types}, R.string.heading_year);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio212902_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio212902_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(final Playlist playlist) {
        Audio212902_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ProgressListener newStatsListener(final AudioItem item) {
        return new Audio212902$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
        return new Audio212902$17(this, item);
    }

    @Override
    Runnable newFallback(final AudioItem item) {
        return new Audio212902$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio212902$19(this);
    }

    @Override
    String getBadUri() {
        return this.metadataError;
    }

    @Override
    String[] getTrackFields() {
        return new String[] {this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackComment, this.trackDescription};
    }

    @Override
    void setTrackFields(final String title, final String artist, final String album, final String year, final String listeners, final String description) {
        this.trackTitle = title;
        this.trackArtist = artist;
        this.trackAlbum = album;
        this.trackYear = year;
        this.trackComment = listeners;
        this.trackDescription = description;
        this.trackInfoReady = true;
    }
}
