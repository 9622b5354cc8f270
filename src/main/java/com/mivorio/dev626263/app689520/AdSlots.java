/*
 * Returns slot 0 for every context; the context is never read.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;

/** Stand-in for the ad network's slot numbering: every page shares slot 0. */
public class AdSlots {
    public static int getAdSlot(final Context context) {
        return 0;
    }
}
