/*
 * Failure end of a track info request: it opens no track dialog and leaves pendingTrackItem,
 * trackInfoTask and the track fields as they were.
 */
package com.mivorio.dev626263.app689520;

import android.widget.Toast;

/** Reports that the track info could not be obtained.
*/
final class Podcast27083_InfoFailure implements Runnable {
  final Podcast27083 podcast;
Podcast27083_InfoFailure(Podcast27083 podcast) {
this.podcast = podcast;
}

  @Override
  public final void run() {
    // Dialog 3 is closed before the message is shown.
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
