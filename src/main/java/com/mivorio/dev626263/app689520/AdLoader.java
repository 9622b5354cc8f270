/*
 * Clears the given layout's views and loads nothing; the activity and format are not used.
 */
package com.mivorio.dev626263.app689520;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad network: shows no ad and leaves the slot empty. */
public class AdLoader {
    public static void loadAd(final Activity activity, final LinearLayout layout, final Enum<?> format) {
        // A null layout is skipped.
        if (layout != null) {
            layout.removeAllViews();
        }
    }
}
