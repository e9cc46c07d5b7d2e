/*
 * Repeats a task on the main thread with a Handler runnable that posts itself again after each
 * run.
 */
package com.quabelor.mindate.util;

import android.os.Handler;
import android.os.Looper;

public class TimerUtil {

    /**
     * Runs the task on the main looper every millis, the first time after millis, until
     * removeCallbacksAndMessages(null) is called on the returned handler.
     */
    public static Handler setInterval(final Runnable task, final long millis) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
                // The next run is posted after the task returns, so the runs are millis apart from
                // the end of one to the start of the next.
                handler.postDelayed(this, millis);
            }
        }, millis);
        return handler;
    }
}
