package com.E.L.I.lab.dev3939.andapps011;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every `delay` milliseconds. The owner starts it by posting
 * `runnable` on `handler` and setting `running`, and stops it by removing the callbacks and
 * clearing `running`.
 */
public class ProgressTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public boolean running;
    public int delay = 500;

    public ProgressTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // A tick that was already queued when the timer stopped does nothing
                if (running) {
                    task.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
