/*
 * Ends a track info request when no tags can be had: the pending item and task are dropped, then
 * the podcast's fields are filled from the AudioItem alone.
 */
package com.mivorio.dev626263.app689520;

/** Shows the track info dialog with only the item's title and description.
*/
final class Podcast27083_InfoFallback implements Runnable {
  final Podcast27083 podcast;
final AudioItem item;
Podcast27083_InfoFallback(Podcast27083 podcast, AudioItem item) {
this.podcast = podcast;
this.item = item;
}

  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.pendingTrackItem = null;
    podcast.trackInfoTask = null;
    // All fields are filled before showDialog(2), so the dialog shows this item's values with the
    // looked-up parts blank.
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    // Each opening starts at the top, whatever scroll the last track info dialog had.
    podcast.trackInfoScrollY = 0;
    podcast.trackInfoShowing = true;
    podcast.showDialog(2);
  }
}
