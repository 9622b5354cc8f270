/*
 * Specializes TrackInfoTask for URL strings; its only step is pointing the retriever at the URL
 * with an empty request-header map.
 */
package com.mivorio.dev626263.app689520;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
public class ChannelInfoTask extends TrackInfoTask<String> {
    public ChannelInfoTask(final TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected void setSource(final MediaMetadataRetriever retriever, final String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
