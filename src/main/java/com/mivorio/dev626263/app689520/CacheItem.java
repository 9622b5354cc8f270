/*
 * Holds the per-episode cache record, plus the status enum whose values each carry a string
 * resource for display.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;

/**
 * One episode in the audio cache. keep is the downloaded flag: the file storedName in the cache
 * directory holds the episode. position is the saved playback position in ms, -1 when none.
 */
public class CacheItem {
    public boolean keep;
    public CacheStatus status = CacheStatus.NONE;
    public String storedName = "";
    /**
     * This field is package-private, so only code in this package reads or sets the saved position
     * directly.
     */
    int position = -1;

    /**
     * Each call returns a new record with keep false, status NONE, an empty storedName and
     * position -1.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE(R.string.status_none), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), PLAYING(R.string.status_playing), STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused), STOPPED(R.string.status_none), READY(R.string.status_none),
        CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error);

        private final int label;

        /**
         * label is a string resource id, turned into text through Context.getText; several
         * statuses share status_none.
         */
        CacheStatus(final int label) {
            this.label = label;
        }

        // The text a page shows for the status; empty for NONE, STOPPED and READY.
        public CharSequence getLabel(final Context context) {
            return context.getText(this.label);
        }
    }
}
