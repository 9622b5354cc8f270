/*
 * An audio page with track info that gives AudioInfoPage one callback object per need: a stats
 * listener and a track info listener for an item, a fallback runnable for an item, and a failure
 * runnable. The listeners and runnables write the info fields straight into this activity, then
 * remove dialog 3 and show dialog 2, or show a toast on failure. getTrackFields and setTrackFields
 * read and write the same six values as one group, with the genre fourth to match heading_genre.
 * getBadUri hands back the last URL that the stats listener kept.
 */
package com.mivorio.dev626263.app689520;

import android.content.Intent;
import android.widget.Toast;

/** An audio page with track info; its fields are the ones its callbacks (the nested classes below) set. */
public class Audio212910 extends AudioInfoPage {
    /**
     * Volatile, so a URL that onProgress writes on any thread is seen by the next getBadUri read.
     */
    volatile String lastBadUri;
    /**
     * Set true by the info callbacks and by setTrackFields; no code in this class sets it false.
     */
    boolean trackInfoAvailable;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoListeners;
    String infoDescription;

    public Audio212910() {
        // The fourth info field holds the genre, which matches the heading_genre id passed here.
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
        // The failure runnable keeps only the activity, because it writes no track field.
        return new InfoFailure(this);
    }

    @Override
    String getBadUri() {
        return this.lastBadUri;
    }

    @Override
    String[] getTrackFields() {
        // A new array on each call, ordered title, artist, album, genre, listeners, description;
        // writing into it does not change the fields.
        return new String[] {this.infoTitle, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoListeners, this.infoDescription};
    }

    @Override
    void setTrackFields(final String title, final String artist, final String album, final String genre, final String listeners, final String description) {
        this.infoTitle = title;
        this.infoArtist = artist;
        this.infoAlbum = album;
        this.infoGenre = genre;
        this.infoListeners = listeners;
        this.infoDescription = description;
        // The flag goes true even when every value passed in was null.
        this.trackInfoAvailable = true;
    }

    /**
     * Keeps the outer instance and the item that this fetch was started for.
     */
    static final class StatsListener implements MetadataFetchTask.ProgressListener {

        final Audio212910 outer;

        final AudioItem item;

        StatsListener(Audio212910 outer, final AudioItem item) {
            // The explicit super() call changes nothing; Object's constructor runs either way.
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onComplete(final ListenerStats stats) {
            // Each completion for this item is passed on as it is, with no filtering here.
            Audio212910.updateListenerStats(outer, item, stats);
        }

        @Override
        public final void onProgress(final String url, final int errorCode) {
            // Only codes -3 and -1 keep the URL.
            if (errorCode == -3 || errorCode == -1) {
                // Any other code leaves the previous URL in place.
                outer.lastBadUri = url;
            }
        }
    }

    /** Track Info handler. */
    static final class TrackInfoListener implements TrackInfoCallback {

        /**
         * A static nested class, so outer is its only reference to the activity.
         */
        final Audio212910 outer;

        final AudioItem item;

        TrackInfoListener(Audio212910 outer, final AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoReceived(TrackInfo trackInfo) {
            // Dismiss dialog 3 and display current track metadata.
            outer.removeDialog(3);

            // Runs after dialog 3 is removed and before any field is filled.
            Audio212910.clearTrackInfo(outer);

            // Set text for controls.
            outer.infoTitle = item.title;
            // Without track info, artist, album and genre are cleared, so no values from a previous
            // track are shown.
            if (trackInfo != null) {
                // Copied as they are, so null values inside a non-null trackInfo reach the fields.
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            // No path in this class ever fills the listeners field.
            outer.infoListeners = "";

            // Get description.
            outer.infoDescription = item.description;

            Audio212910.applyTrackFields(outer);

            // The flag is set only after every info field is filled, and dialog 2 is shown last so it
            // opens with them set.
            outer.trackInfoAvailable = true;
            // Runs after the flag is set, unlike InfoFallback, where resetTrackState comes before
            // any field is written.
            Audio212910.resetTrackState(outer);

            outer.showDialog(2);
        }
    }

    /** Handler to display local track metadata. */
    static final class InfoFallback implements Runnable {

        final Audio212910 outer;
        final AudioItem item;

        /**
         * This is the local-track case: no metadata lookup is made, so artist, album and genre are
         * always empty strings.
         */
        InfoFallback(Audio212910 outer, final AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dismiss dialog 3 and display current track metadata.
            outer.removeDialog(3);

            Audio212910.clearTrackInfo(outer);

            // Comes before the fields are written, the reverse of TrackInfoListener's order.
            Audio212910.resetTrackState(outer);

            // Set text for controls.
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";

            outer.infoListeners = "";

            // Get description.
            outer.infoDescription = item.description;

            Audio212910.applyTrackFields(outer);

            // The flag is set after the info fields are filled and before dialog 2 is shown.
            outer.trackInfoAvailable = true;

            outer.showDialog(2);
        }
    }

    /**
     * Keeps only the activity, because a failure writes no track data.
     */
    static final class InfoFailure implements Runnable {

        final Audio212910 outer;

        InfoFailure(Audio212910 outer) {
            super();
            this.outer = outer;
        }

        @Override
        public final void run() {
            // On failure, dialog 3 is removed before the long toast is shown.
            outer.removeDialog(3);
            // The fields and trackInfoAvailable stay as the last success left them.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
