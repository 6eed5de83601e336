/*
 * Runs a task over and over on the main looper. start schedules the first run one interval later,
 * each run posts the next, and stop removes whichever post is pending.
 */
package com.mivorio.dev842139.app995173;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start until stop. */
final class BlinkTimer {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    void start() {
        // Removing first means a second start restarts the wait instead of running two chains of
        // ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
