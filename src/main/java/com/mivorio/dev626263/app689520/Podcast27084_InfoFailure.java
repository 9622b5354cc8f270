/*
 * Failure end of a track info request: no dialog opens, and trackInfoTask, pendingTrackItem and
 * the track fields keep their values.
 */
package com.mivorio.dev626263.app689520;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Podcast27084_InfoFailure implements Runnable {
    final Podcast27084 podcast;

    Podcast27084_InfoFailure(Podcast27084 podcast2) {
        podcast = podcast2;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
