/*
 * A self-rescheduling timer on the main looper, built around one wrapper Runnable.
 */
package net.talnevik.soundtrackofpes2014;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread while running is set. The owner posts task
 * to start it and removes it from handler to stop it.
 */
public class BlinkTask {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public int interval = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTask(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // running is checked after each run, so clearing it stops the loop after the
                // current tick; for example, interval 500 gives two ticks a second.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
