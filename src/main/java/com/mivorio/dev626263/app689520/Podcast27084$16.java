package com.mivorio.dev626263.app689520;

/**
 * Fills the track fields for the captured item, then replaces dialog 3 with dialog 2.
 */
final class Podcast27084$16 implements TrackInfoCallback {
    final Podcast27084 podcast;
    final AudioItem item;

    Podcast27084$16(Podcast27084 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.afterTrackInfoRequest();
        podcast.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blank. Title and path
        // always come from the item.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackGenre = trackInfo.genre;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackGenre = "";
        }
        podcast.trackComment = "";
        podcast.trackPath = item.path;
        // The fields must be set before applyTrackInfo and prepareTrackInfoDialog read them.
        podcast.applyTrackInfo();
        podcast.trackInfoAvailable = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
