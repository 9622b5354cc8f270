/*
 * Takes the TrackInfoTask result for one item and opens dialog 2 with it. The AudioItem supplies
 * title and description, and the tags supply artist, album and year.
 */
package com.mivorio.dev626263.app689520;

/** Handle the response from the track info lookup. */
final class Podcast27083_TrackInfoListener implements TrackInfoCallback {
  final Podcast27083 podcast;
final AudioItem item;
Podcast27083_TrackInfoListener(Podcast27083 podcast, AudioItem item) {
this.podcast = podcast;
this.item = item;
}

  @Override
  public final void onTrackInfoReceived(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the looked-up info.
    podcast.removeDialog(3);
    podcast.pendingTrackItem = null;
    podcast.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty rather than null. The item's title and
    // description are still shown.
    if (trackInfo != null) {
      // Tags the track lacks stay null here even when trackInfo is not null, because TrackInfo
      // leaves missing tags null.
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    // Always cleared, since this lookup supplies no such value.
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.trackInfoShowing = true;
    // The task is cleared only here, after the fields are set; pendingTrackItem was cleared at the
    // start.
    podcast.trackInfoTask = null;
    podcast.showDialog(2);
  }
}
