// Stand-in for Crashlytics' controller: its backgroundWorker runs the log writes.
package com.google.firebase.crashlytics.internal.common;

import android.util.Log;

public final class CrashlyticsController {
    public static final class Worker {
        public void submit(Runnable task) {
            task.run();
        }
    }

    public final Worker backgroundWorker = new Worker();

    void writeToLog(long timestamp, String message) {
        Log.d("Crashlytics", "log " + timestamp + " " + message);
    }
}
