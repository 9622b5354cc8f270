/*
 * An audio page with track info. AudioInfoPage gets a fresh listener or runnable from each
 * factory, bound to this activity and, where one is given, the item. Those callbacks write the
 * track fields directly and remove dialog 3 or show dialog 2, while getTrackFields and
 * setTrackFields read and write the same six values as a group. The fourth value is the year,
 * which matches the heading_year id passed to the base constructor. lastBadUri is written by the
 * stats listener and read back through getBadUri.
 */
package com.mivorio.dev626263.app689520;

import android.content.Intent;
import android.widget.Toast;

/** An audio page with track info; its fields are the ones its callbacks (the nested classes below) set. */
public class Audio212902 extends AudioInfoPage {
    /**
     * Volatile, so a URL that onProgress writes on any thread is seen by the next getBadUri read.
     */
    volatile String lastBadUri;
    /**
     * Set true by both info callbacks and by setTrackFields; nothing in this class sets it false.
     */
    boolean trackInfoReady;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackListeners;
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
        // A new array on each call, ordered title, artist, album, year, listeners, description;
        // writing into it does not change the fields.
        return new String[] {this.trackTitle, this.trackArtist, this.trackAlbum, this.trackYear, this.trackListeners, this.trackDescription};
    }

    @Override
    void setTrackFields(final String title, final String artist, final String album, final String year, final String listeners, final String description) {
        this.trackTitle = title;
        this.trackArtist = artist;
        this.trackAlbum = album;
        this.trackYear = year;
        this.trackListeners = listeners;
        this.trackDescription = description;
        // The flag goes true even when all six values are null or empty.
        this.trackInfoReady = true;
    }

    /**
     * A static nested class, so its only link to the activity is the audio field set in the
     * constructor.
     */
    static final class StatsListener implements MetadataFetchTask.ProgressListener {

        StatsListener(Audio212902 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        final Audio212902 audio;

        final AudioItem item;

        @Override
        public final void onComplete(ListenerStats stats) {
            // Forwards every stats update for this item to the activity.
            Audio212902.updateListenerStats(audio, item, stats);
        }

        @Override
        public final void onProgress(String url, int errorCode) {
            // Only codes -3 and -1 store the URL. Other error codes are ignored.
            if (errorCode == -3 || errorCode == -1)
                audio.lastBadUri = url;
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {

        TrackInfoListener(Audio212902 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        final Audio212902 audio;

        final AudioItem item;

        @Override
        public final void onTrackInfoReceived(TrackInfo trackInfo) {
            // Removes dialog 3 and clears the old fields before the new values are applied.
            audio.removeDialog(3);
            Audio212902.clearTrackInfo(audio);
            // Title and description always come from the item. Only album, artist and year come from
            // trackInfo, and a null trackInfo gives empty strings instead of nulls.
            audio.trackTitle = item.title;
            if (trackInfo != null) {
                // A non-null trackInfo can still hold a null album, artist or year; each is copied
                // as it is.
                audio.trackAlbum = trackInfo.album;
                audio.trackArtist = trackInfo.artist;
                audio.trackYear = trackInfo.year;
            }
            else {
                audio.trackAlbum = "";
                audio.trackArtist = "";
                audio.trackYear = "";
            }
            // Listeners is blank on this path; this callback never fills it.
            audio.trackListeners = "";
            audio.trackDescription = item.description;
            Audio212902.applyTrackFields(audio);
            // Marked ready before dialog 2 is shown.
            audio.trackInfoReady = true;
            // Unlike InfoFallback, resetTrackState runs here after the fields are applied and the
            // flag is set.
            Audio212902.resetTrackState(audio);
            audio.showDialog(2);
        }
    }

    static final class InfoFallback implements Runnable {

        InfoFallback(Audio212902 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        final Audio212902 audio;

        final AudioItem item;

        @Override
        public final void run() {
            // Fallback with no track info: only the item's title and description are filled in. The
            // other fields are blank, never null.
            audio.removeDialog(3);
            Audio212902.clearTrackInfo(audio);
            // Here resetTrackState comes before the fields are written, not after them as in
            // TrackInfoListener.
            Audio212902.resetTrackState(audio);
            audio.trackTitle = item.title;
            audio.trackAlbum = "";
            audio.trackArtist = "";
            audio.trackYear = "";
            audio.trackListeners = "";
            audio.trackDescription = item.description;
            Audio212902.applyTrackFields(audio);
            audio.trackInfoReady = true;
            audio.showDialog(2);
        }

    }

    /**
     * Holds only the activity, because a failure shows no item data.
     */
    static final class InfoFailure implements Runnable {

        InfoFailure(Audio212902 audio) {
            this.audio = audio;
        }

        final Audio212902 audio;

        @Override
        public final void run() {
            // The track fields and the flag are left as they are, so whatever the last success
            // stored remains.
            audio.removeDialog(3);
            // Dialog 3 is removed before the toast is shown.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
