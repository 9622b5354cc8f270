package com.mivorio.dev626263.app689520;

/**
 * One episode in the audio cache. keep is the downloaded flag: the file storedName in the cache
 * directory holds the episode. rating is the saved playback position in ms, -1 when none.
 */
public class CacheItem {
    public boolean keep;
    public CacheStatus status = CacheStatus.NONE;
    public String storedName = "";
    int rating = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }
}
