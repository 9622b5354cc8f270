/*
 * Implemented by the podcast pages' listeners, each bound to one AudioItem.
 */
package com.mivorio.dev626263.app689520;

/** Told on the main thread of the tags a TrackInfoTask read: null when they can't be read. */
public interface TrackInfoCallback {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
