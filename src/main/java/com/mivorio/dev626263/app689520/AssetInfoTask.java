/*
 * Hands TrackInfoTask a retriever source taken from an asset's file descriptor.
 */
package com.mivorio.dev626263.app689520;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(final TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected void setSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor source) throws Exception {
        // Offset and length limit reading to the asset's own bytes; the descriptor is closed right
        // after, so it serves one call only.
        retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
        source.close();
    }
}
