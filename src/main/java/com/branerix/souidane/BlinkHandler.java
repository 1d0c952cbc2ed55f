package com.branerix.souidane;

import android.os.Handler;

/**
 * Runs a task every interval until stop(). The posted runnable re-posts itself after each tick.
 */
public class BlinkHandler {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    public BlinkHandler(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public final void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
