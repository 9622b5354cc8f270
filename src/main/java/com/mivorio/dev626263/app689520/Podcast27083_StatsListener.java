/*
 * Bridges one item's MetadataFetchTask back to Podcast27083: some progress codes record a failing
 * URL, and completion passes the item's ListenerStats to showTrackInfo.
 */
package com.mivorio.dev626263.app689520;

/** Handle information sent from the metadata fetch task */
final class Podcast27083_StatsListener implements MetadataFetchTask.ProgressListener {
  final Podcast27083 podcast;
final AudioItem item;
Podcast27083_StatsListener(Podcast27083 podcast, AudioItem item) {
this.podcast = podcast;
this.item = item;
}

  @Override
  public final void onComplete(ListenerStats stats) {
    // Passes this item and its stats on to the podcast.
    podcast.showTrackInfo(item, stats);
  }

  @Override
  public final void onProgress(String url, int errorCode) {
    // Only codes -1 and -3 (status page not fetched or not read) record the stream's URL. All
    // other values are ignored.
    switch (errorCode) {
      case -1 :
      case -3 :
        podcast.lastBadUri = url;
        return;
    }
    return;
  }
}
