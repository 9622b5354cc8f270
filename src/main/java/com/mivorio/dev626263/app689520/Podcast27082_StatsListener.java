/*
 * Bridges a MetadataFetchTask for one AudioItem back to Podcast27082: some progress codes record a
 * URL in lastBadUri, and completion hands the item and its ListenerStats to showTrackInfo.
 */
package com.mivorio.dev626263.app689520;

/**
 * Forwards fetch completion for one item to its podcast.
 */
final class Podcast27082_StatsListener
   implements MetadataFetchTask.ProgressListener
{
   final Podcast27082 podcast;
   final AudioItem item;

   Podcast27082_StatsListener(Podcast27082 podcast, AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onProgress(String url, int errorCode)
   {
      // Only codes -3 and -1 keep the URL as lastBadUri. Other codes are ignored.
      if (errorCode == -3 ||
          errorCode == -1)
      {
         // Last one wins: a later -1 or -3 overwrites an earlier URL, and nothing here clears it.
         podcast.lastBadUri = url;
      }
   }

   @Override
   public final void onComplete(ListenerStats stats)
   {
      podcast.showTrackInfo(item, stats);
   }
}
