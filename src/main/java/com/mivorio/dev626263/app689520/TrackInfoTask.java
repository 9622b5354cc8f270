package com.mivorio.dev626263.app689520;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags in the background. The listener is called on the worker thread with the
 * title, album, artist and year (null where the track has none, all null when it can't be read).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    private final Listener listener;

    protected TrackInfoTask(final Listener listener) {
        this.listener = listener;
    }

    // Tag readers point the retriever at the track; tasks that read no tags override doInBackground.
    protected void setSource(final MediaMetadataRetriever retriever, final P source) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object doInBackground(final P... sources) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            this.setSource(retriever, sources[0]);
            this.listener.onTrackInfoLoaded(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (Exception ex) {
            this.listener.onTrackInfoLoaded(null, null, null, null);
        }
        finally {
            try {
                retriever.release();
            }
            catch (Exception ex) {
                // Nothing is held any more.
            }
        }
        return null;
    }
}
