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
   public final void onProgress(String html, int iFeedback)
   {
      // Only codes -3 and -1 keep the HTML as lastBadHtml. Other codes are ignored.
      if (iFeedback == -3 ||
          iFeedback == -1)
      {
         podcast.lastBadHtml = html;
      }
   }

   @Override
   public final void onComplete(ListenerStats stats)
   {
      podcast.showTrackInfo(item, stats);
   }
}
