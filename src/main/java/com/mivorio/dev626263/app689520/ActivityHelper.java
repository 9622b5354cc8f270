package com.mivorio.dev626263.app689520;

import android.app.Activity;

/** Stand-in for the ad and analytics hooks of the pages: they show and send nothing. */
public class ActivityHelper {
    public static void onActivityStopped(final Activity activity) {
    }
}
