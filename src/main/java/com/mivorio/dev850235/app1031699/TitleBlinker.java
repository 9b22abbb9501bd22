package com.mivorio.dev850235.app1031699;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main looper (the screens blink the current time while paused).
 */
final class TitleBlinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop posts itself again after each tick, so ticks go on until stop() is called.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing the loop first means calling start() twice still leaves only one loop running.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
