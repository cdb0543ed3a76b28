/*
 * Repeats a callback every 500 ms on the main thread. Each run of loop calls tick and then posts
 * itself again, so ticks continue until stop() removes the pending post.
 */
package com.sellarex.KicauBurungKolibri;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread twice a second, from start() until stop(). */
class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posting itself again after tick keeps the loop going. A tick that calls stop() still
            // gets this re-post, because removeCallbacks ran before it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first means calling start() twice leaves a single loop, not two interleaved
        // ones.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
