/*
 * Repeats an action on the main looper every 500 ms by wrapping it in a runnable that runs the
 * action, then re-posts itself after the interval.
 */
package com.melviro.offline.edsheeran;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval milliseconds on the main thread while running is set. The caller
 * posts runnable to start and clears running (and removes the callback) to stop.
 */
final class Blinker {
    /**
     * Read after each run; set it before the first post, or the action runs once and stops.
     */
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable runnable;

    Blinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Re-posts itself until stopped, so the action keeps toggling.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
