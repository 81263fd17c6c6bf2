/*
 * Repeats a main-thread tick with one runnable that posts itself again after interval each time it
 * runs.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread while running. The owner starts it by
 * posting task on handler after interval and setting running; stop() ends it.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public long interval = 500L;
    public boolean running;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked on every tick, so clearing running ends the chain even when a post is
                // already queued.
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        // Removing the queued post ends the chain at once, without waiting one more interval.
        handler.removeCallbacks(task);
    }
}
