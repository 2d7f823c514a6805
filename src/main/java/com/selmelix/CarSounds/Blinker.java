package com.selmelix.CarSounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval ms on the main thread. The owner starts it by posting task with
 * interval delay and setting running, and stops it by removing task and clearing running.
 */
public class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500L;
    public boolean running;
    public final Runnable task;

    public Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
