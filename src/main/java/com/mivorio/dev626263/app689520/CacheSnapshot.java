/*
 * Lets pages such as the episode list read cache state by URI without holding the cache itself,
 * and defines the callback for status changes.
 */
package com.mivorio.dev626263.app689520;

/**
 * Read-only view of the audio cache: the saved playback position and the cache status
 * of an episode, both keyed by its URI.
 */
public interface CacheSnapshot {
    int getPosition(String key);

    CacheItem.CacheStatus getStatus(String key);

    // Told of every status change in a cache map.
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
