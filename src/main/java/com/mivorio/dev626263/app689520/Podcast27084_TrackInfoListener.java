/*
 * Completes a TrackInfoTask for Podcast27084: drops the finished task and pending item, copies the
 * tags into the podcast's track fields and shows dialog 2. It runs on the main thread, because
 * TrackInfoTask calls its callback from onPostExecute.
 */
package com.mivorio.dev626263.app689520;

/**
 * Fills the track fields for the captured item, then replaces dialog 3 with dialog 2.
 */
final class Podcast27084_TrackInfoListener implements TrackInfoCallback {
    final Podcast27084 podcast;
    final AudioItem item;

    Podcast27084_TrackInfoListener(Podcast27084 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            // A non-null trackInfo can still carry null for tags the track lacks, and those nulls
            // are copied as they are.
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // No lookup here fills the Shoutcast field, so it is always blank.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The fields must be set before showDialog(2) has onPrepareDialog read them.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
