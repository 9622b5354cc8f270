package com.mivorio.dev626263.app689520;

import android.content.Intent;

/** An audio page with track info; its fields are the ones its callbacks ($16..$19) set. */
public class Audio212906 extends AudioInfoPage {
    volatile String metadataMessage;
    boolean showingTrackInfo;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDetails;

    public Audio212906() {
        super("Audio212906", Audio212906_PlaylistManager.class, Audio212906_PlaylistManager.getActionPrefix(), R.string.Audio212906_activity_title,
                new int[] {R.array.Audio212906_track_files, R.array.Audio212906_track_titles, R.array.Audio212906_track_descriptions,
                    R.array.Audio212906_track_types}, R.string.heading_genre);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio212906_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio212906_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(final Playlist playlist) {
        Audio212906_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    MetadataFetchTask.ProgressListener newStatsListener(final AudioItem item) {
        return new Audio212906$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
        return new Audio212906$17(this, item);
    }

    @Override
    Runnable newFallback(final AudioItem item) {
        return new Audio212906$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio212906$19(this);
    }

    @Override
    String getBadUri() {
        return this.metadataMessage;
    }

    @Override
    String[] getTrackFields() {
        return new String[] {this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoComment, this.infoDetails};
    }

    @Override
    void setTrackFields(final String title, final String artist, final String album, final String genre, final String listeners, final String description) {
        this.infoTitle = title;
        this.infoArtist = artist;
        this.infoAlbum = album;
        this.infoGenre = genre;
        this.infoComment = listeners;
        this.infoDetails = description;
        this.showingTrackInfo = true;
    }
}
