/*
 * getSessionId returns 0 for every context and never reads it.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;

/** Stand-in for the analytics session: one session, 0, that nothing is sent for. */
public class SessionTracker {
    public static int getSessionId(final Context context) {
        return 0;
    }
}
