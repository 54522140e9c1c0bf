package com.zalrato.school.timer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Counts seconds up from 0 on the UI thread while resumed. Each tick reports the count through
 * onTimerProgress; when it reaches the given number of seconds, the count starts again from 0 and
 * onTimerComplete runs. The timer starts paused.
 */
public abstract class DERefreshTimer {

    private final int seconds;
    private final Handler handler;
    private int counter = 0;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            counter++;
            onTimerProgress(counter);
            // The next tick is queued before onTimerComplete, so a reset made there replaces it.
            handler.postDelayed(this, 1000);
            if (counter >= seconds) {
                counter = 0;
                onTimerComplete();
            }
        }
    };

    /**
     * The activity may still be under construction (a field initializer), so the main looper is
     * taken from Looper rather than from it.
     */
    public DERefreshTimer(Activity activity, int seconds) {
        this.seconds = seconds;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public abstract void onTimerProgress(int counter);

    public abstract void onTimerComplete();

    /**
     * Starts the count again from 0. A paused timer stays paused.
     */
    public void reset() {
        counter = 0;
        if (running) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 1000);
        }
    }

    /**
     * Goes on ticking from the current count.
     */
    public void resume() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, 1000);
        }
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
