/*
 * doInBackground folds every delete result into one flag, and onPostExecute hands it to the
 * callback, so the callback always runs on the main thread.
 */
package com.mivorio.dev626263.app689520;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Using &= keeps trying the remaining paths after one fails; with no paths at all the
            // result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onResult(success);
    }
}
