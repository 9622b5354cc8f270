package com.mivorio.dev626263.app689520;

/**
 * Opens dialog 2 with only the item's title and path. Unlike Podcast27084$16,
 * prepareTrackInfoDialog runs before the fields are set.
 */
final class Podcast27084$17 implements Runnable {
    final Podcast27084 podcast;
    final AudioItem item;

    Podcast27084$17(Podcast27084 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.afterTrackInfoRequest();
        podcast.prepareTrackInfoDialog();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackGenre = "";
        podcast.trackComment = "";
        podcast.trackPath = item.path;
        podcast.applyTrackInfo();
        podcast.trackInfoAvailable = true;
        podcast.showDialog(2);
    }
}
