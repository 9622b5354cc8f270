/*
 * Counts up from 1 with an atomic increment, so two concurrent calls get different values; the
 * count starts over in each process.
 */
package com.mivorio.dev626263.app689520;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that no two PendingIntents of the app share one. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
