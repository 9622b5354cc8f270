/*
 * Ends a track info request with no tags: clears trackInfoTask and pendingTrackItem, fills every
 * track field from the AudioItem or with empty text, then shows dialog 2.
 */
package com.mivorio.dev626263.app689520;

/**
 * Opens dialog 2 with only the item's title and description.
 */
final class Podcast27084_InfoFallback implements Runnable {
    final Podcast27084 podcast;
    final AudioItem item;

    Podcast27084_InfoFallback(Podcast27084 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Reset so each opening starts at the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Last step, so the dialog reads the fields set above.
        podcast.showDialog(2);
    }
}
