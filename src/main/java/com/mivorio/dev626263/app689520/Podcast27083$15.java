package com.mivorio.dev626263.app689520;

/** Handle information sent from the metadata fetch task */
final class Podcast27083$15 implements MetadataFetchTask.ProgressListener {
  final Podcast27083 podcast;
final AudioItem item;
Podcast27083$15(Podcast27083 podcast, AudioItem item) {
this.podcast = podcast;
this.item = item;
}

  @Override
  public final void onStats(ListenerStats stats) {
    // Passes this item and its stats on to the podcast.
    Podcast27083.access$2700(podcast, item, stats);
  }

  @Override
  public final void onStatus(String status, int listenerCount) {
    // Only listener counts of -1 and -3 record the status text. All other values are ignored.
    switch (listenerCount) {
      case -1 :
      case -3 :
        podcast.lastBadHtml = status;
        return;
    }
    return;
  }
}
