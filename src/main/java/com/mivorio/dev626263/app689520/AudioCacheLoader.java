/*
 * Runs on the IntentService worker thread, one request at a time, and reports each load with a
 * local broadcast whose action ends in the result name.
 */
package com.mivorio.dev626263.app689520;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's file FILENAME and registers it under that name
 * (AudioCacheService.registerCache) before it broadcasts LOADED; FILE_NOT_FOUND or ERROR
 * otherwise. Each broadcast carries FILENAME and MERGE_AND_DELETE as asked, so AudioCacheService
 * knows whether to merge the map into the current one and delete the file.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Prefix shared by the extras read from the request and the extras put on the broadcast.
     */
    private static final String EXTRA = "com.mivorio.dev626263.app689520.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // Registration comes before the broadcast, so a receiver of LOADED finds the map
            // already in place.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev626263.app689520.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", filename)
                        .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
