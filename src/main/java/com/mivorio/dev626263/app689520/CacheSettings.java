/*
 * Static switches for the cache code; only the storage check can change at run time, and the other
 * two always return true.
 */
package com.mivorio.dev626263.app689520;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public class CacheSettings {
    // The cache lives on external storage, so downloads and deletes need it mounted.
    public static boolean isCacheEnabled() {
        // Only MEDIA_MOUNTED counts, so a read-only mount leaves the cache disabled.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Downloaded files are kept between runs.
    public static boolean shouldKeepFiles() {
        return true;
    }

    // Downloads still queued when a page comes back are asked for again.
    public static boolean autoDownload() {
        return true;
    }
}
