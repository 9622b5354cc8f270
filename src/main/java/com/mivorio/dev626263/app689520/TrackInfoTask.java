/*
 * Subclasses fix P. doInBackground uses only the first parameter, fills a TrackInfo from one
 * MediaMetadataRetriever and releases the retriever in every case; onPostExecute then casts the
 * result and passes it on.
 */
package com.mivorio.dev626263.app689520;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags in the background and hands them to the callback on the main thread: its
 * title, artist, album, year and genre, or null when the track can't be read.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /**
     * Called once with the result. AsyncTask skips onPostExecute for a cancelled task, so a
     * cancelled task never reaches the callback.
     */
    private final TrackInfoCallback callback;

    protected TrackInfoTask(final TrackInfoCallback callback) {
        this.callback = callback;
    }

    // Tag readers point the retriever at the track; tasks that read no tags override doInBackground.
    protected void setSource(final MediaMetadataRetriever retriever, final P source) throws Exception {
        // If neither method is overridden, this throw is caught in doInBackground and the callback
        // gets null.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object doInBackground(final P... sources) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure, including an empty parameter array, lands in the catch and gives null,
            // so the callback sees the same null for every kind of error.
            this.setSource(retriever, sources[0]);
            final TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (Exception ex) {
                // Nothing is held any more.
            }
        }
    }

    @Override
    protected void onPostExecute(final Object info) {
        // An override of doInBackground must return a TrackInfo or null, or this cast throws
        // ClassCastException.
        this.callback.onTrackInfoReceived((TrackInfo) info);
    }
}
