/*
 * Error end of a track info request: unlike the fallback, it leaves trackInfoTask and the track
 * fields as they were and opens no dialog.
 */
package com.mivorio.dev626263.app689520;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Podcast27082_InfoFailure
   implements Runnable
{
   final Podcast27082 podcast;

   Podcast27082_InfoFailure(Podcast27082 podcast)
   {
      this.podcast = podcast;
   }

   @Override
   public final void run()
   {
      podcast.removeDialog(3);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
