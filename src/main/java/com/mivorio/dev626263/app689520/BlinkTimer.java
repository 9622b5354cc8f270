/*
 * Repeats a tick on the main looper by having the wrapped runnable post itself again after each
 * run; start and stop share that one runnable, so removing it ends the cycle.
 */
package com.mivorio.dev626263.app689520;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        this.loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                BlinkTimer.this.handler.postDelayed(this, 500);
            }
        };
    }

    public void start() {
        // Removing any pending post first means a second start restarts the delay and does not add
        // a second loop ticking alongside the first.
        this.handler.removeCallbacks(this.loop);
        this.handler.postDelayed(this.loop, 500);
    }

    public void stop() {
        this.handler.removeCallbacks(this.loop);
    }
}
