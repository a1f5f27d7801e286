package com.cyrevik.almeaqli;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every intervalMs while running is set. The caller posts
 * task to start it and removes it from handler to stop it.
 */
public class RefreshTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    /**
     * Read at each repost, so a change takes effect from the next tick.
     */
    public long intervalMs = 500;
    public boolean running;

    public RefreshTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Checked after the runnable, so clearing running, even inside the runnable, stops
                // the next repost.
                if (running) {
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
    }
}
