/*
 * Page hooks for ads and analytics that show and send nothing; launchAd runs its action at once,
 * so the page it guards still opens.
 */
package com.mivorio.dev626263.app689520;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics hooks of the pages: they show and send nothing. The ad gate
 * still runs what it guards.
 */
public class ActivityHelper {
    public static void onActivityStopped(final Activity activity) {
    }

    public static void launchAd(final Context context, final AdLaunchAction action) {
        action.run();
    }

    public static void loadInlineAd(final Context context, final LinearLayout layout) {
        // Only the slot is emptied; loadAd never reads its activity argument, so null does no
        // harm.
        AdLoader.loadAd(null, layout, AdSettings.Placement.CONTENT);
    }

    public static void resume() {
    }
}
