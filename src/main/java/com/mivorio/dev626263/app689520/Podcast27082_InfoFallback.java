/*
 * Ends a track info request without tags: the pending task and item are cleared, the podcast's
 * fields are filled from the AudioItem alone, and then dialog 2 opens.
 */
package com.mivorio.dev626263.app689520;

/**
 * Fallback that shows dialog 2 with only the item's title and description. The other fields are
 * cleared.
 */
final class Podcast27082_InfoFallback implements Runnable {
    final Podcast27082 podcast;
    final AudioItem item;

    Podcast27082_InfoFallback(Podcast27082 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Reset to 0 so each opening starts from the top, whatever scroll the last dialog had.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // Called last, so the dialog is built from the fields just set.
        podcast.showDialog(2);
    }
}
