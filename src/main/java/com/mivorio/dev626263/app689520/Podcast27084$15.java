package com.mivorio.dev626263.app689520;

/**
 * Passes listener stats for the captured item to podcast. Errors with other codes leave
 * listenerStatsError unchanged.
 */
final class Podcast27084$15 implements ListenerStatsTask.ProgressListener {
    final Podcast27084 podcast;
    final AudioItem item;

    Podcast27084$15(Podcast27084 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        podcast.handleListenerStats(item, listenerStats);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep their message
        if (i != -3 && i != -1) {
            return;
        }
        podcast.listenerStatsError = str;
    }
}
