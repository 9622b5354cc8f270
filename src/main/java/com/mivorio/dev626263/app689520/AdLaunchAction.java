/*
 * Holds an activity and an intent and, when run, starts the intent from that activity.
 */
package com.mivorio.dev626263.app689520;

import android.app.Activity;
import android.content.Intent;

/** What an ad gate does once its ad is done: start the page it guards. */
public class AdLaunchAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public AdLaunchAction(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on whatever thread calls run; launchAd calls it directly.
        this.activity.startActivity(this.intent);
    }
}
