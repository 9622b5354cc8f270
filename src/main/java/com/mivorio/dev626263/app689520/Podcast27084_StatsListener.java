/*
 * Links one item's MetadataFetchTask to Podcast27084, which owns lastBadUri and showTrackInfo; the
 * item is fixed when the listener is made.
 */
package com.mivorio.dev626263.app689520;

/**
 * Passes listener stats for the captured item to podcast. A status page that can't be fetched (-1)
 * or read (-3) keeps the stream's URL in lastBadUri; other codes leave it unchanged.
 */
final class Podcast27084_StatsListener implements MetadataFetchTask.ProgressListener {
    final Podcast27084 podcast;
    final AudioItem item;

    Podcast27084_StatsListener(Podcast27084 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void onComplete(ListenerStats listenerStats) {
        podcast.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onProgress(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // Overwrites any earlier value, so the latest failing URL is kept; nothing here clears it.
        podcast.lastBadUri = url;
    }
}
