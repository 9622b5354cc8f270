/*
 * An audio page with track info that gives AudioInfoPage its callbacks through factory methods,
 * each building a new object bound to this activity and, where one is given, the item. The track
 * and stats callbacks write the info fields directly and switch from dialog 3 to dialog 2, and
 * getTrackFields and setTrackFields expose the same six values as one group. The fourth value is
 * the genre, matching heading_genre. lastBadUri carries the most recent URL reported with error
 * code -3 or -1.
 */
package com.mivorio.dev626263.app689520;

import android.content.Intent;
import android.widget.Toast;

/** An audio page with track info; its fields are the ones its callbacks (the nested classes below) set. */
public class Audio212906 extends AudioInfoPage {
    /**
     * Volatile, so a URL that onProgress writes on any thread is seen by the next getBadUri read.
     */
    volatile String lastBadUri;
    /**
     * Marks that info values are present; only the callbacks and setTrackFields set it, and always
     * to true.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoListeners;
    String infoDetails;

    public Audio212906() {
        // heading_genre labels the fourth info field, which on this page holds the genre.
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
        // Each call builds a new listener that holds this activity and the item, so results for
        // different items stay apart.
        return new StatsListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newFallback(final AudioItem item) {
        return new InfoFallback(this, item);
    }

    @Override
    Runnable newFailure() {
        return new InfoFailure(this);
    }

    @Override
    String getBadUri() {
        return this.lastBadUri;
    }

    @Override
    String[] getTrackFields() {
        // A new array on each call, ordered title, artist, album, genre, listeners, details;
        // writing into it does not change the fields.
        return new String[] {this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoListeners, this.infoDetails};
    }

    @Override
    void setTrackFields(final String title, final String artist, final String album, final String genre, final String listeners, final String description) {
        this.infoTitle = title;
        this.infoArtist = artist;
        this.infoAlbum = album;
        this.infoGenre = genre;
        this.infoListeners = listeners;
        this.infoDetails = description;
        // The flag goes true even when every value passed in was null.
        this.showingTrackInfo = true;
    }

    /**
     * Passes fetch progress for one item back to the outer activity.
     */
    static final class StatsListener implements MetadataFetchTask.ProgressListener {
        final Audio212906 outer;
        final AudioItem item;

        StatsListener(Audio212906 audio, AudioItem audioItem) {
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void onComplete(ListenerStats stats) {
            // Every completion is passed on together with the item this listener was built for.
            Audio212906.updateListenerStats(outer, item, stats);
        }

        @Override
        public final void onProgress(String url, int errorCode) {
            // Only these two codes store the URL; all other errors are ignored.
            if (errorCode == -3
                || errorCode == -1) {
                // A later code -3 or -1 overwrites the stored URL, so only the newest one is kept.
                outer.lastBadUri = url;
            }
        }
    }

    /**
     * A static nested class; its only link to the activity is the outer field, set once in the
     * constructor.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio212906 outer;
        final AudioItem item;

        TrackInfoListener(Audio212906 audio, AudioItem audioItem) {
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoReceived(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            // Runs after dialog 3 is removed and before any field is written.
            Audio212906.clearTrackInfo(outer);
            outer.infoTitle = item.title;
            // A null result blanks artist, album and genre so values from an earlier track are not
            // shown.
            if (trackInfo != null) {
                // Values inside a non-null trackInfo are copied even when they are null.
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // Listeners stays blank on every path in this class.
            outer.infoListeners = "";
            outer.infoDetails = item.description;
            Audio212906.applyTrackFields(outer);

            // Set before showDialog so the flag is already true when the dialog is built.
            outer.showingTrackInfo = true;
            Audio212906.resetTrackState(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only title and details known; the other fields are blanked.
     */
    static final class InfoFallback implements Runnable {
        /**
         * Holds the activity and the item whose title and description fill the dialog.
         */
        final Audio212906 outer;
        final AudioItem item;

        InfoFallback(Audio212906 audio, AudioItem audioItem) {
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Same steps as the null branch of TrackInfoListener, apart from the order of the
            // resetTrackState call.
            outer.removeDialog(3);
            Audio212906.clearTrackInfo(outer);
            Audio212906.resetTrackState(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoListeners = "";
            outer.infoDetails = item.description;
            Audio212906.applyTrackFields(outer);
            outer.showingTrackInfo = true;

            outer.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a toast instead of the info dialog.
     */
    static final class InfoFailure implements Runnable {
        final Audio212906 outer;

        InfoFailure(Audio212906 audio) {
            outer = audio;
        }

        @Override
        public final void run() {
            // The info fields and showingTrackInfo keep whatever they held before the failure.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
