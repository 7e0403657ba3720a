/*
 * Exposes one process-wide FirebaseCrashlytics instance through static methods that log messages,
 * record exceptions and set custom keys. init must run first, because until it sets initialized
 * every other method returns without doing anything. Each reporting method catches its own
 * Exception and prints it instead of throwing.
 */
package app.crashreport;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsController;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.crashlytics.internal.common.LogWriteTask;

public class CrashReporter {
    public static boolean initialized = false;
    public static FirebaseCrashlytics crashlytics;

    /**
     * Fetches the Crashlytics component of the default FirebaseApp once. The second initialized
     * check inside the lock stops two racing callers from both storing it. Returns true on every
     * normal exit, and throws if the component is absent.
     */
    public static boolean init() {
        if (!initialized) {
            synchronized (CrashReporter.class) {
                if (!initialized) {
                    FirebaseApp app = FirebaseApp.getInstance();
                    app.checkNotDeleted();
                    FirebaseCrashlytics instance = app.components.get(FirebaseCrashlytics.class);
                    if (instance == null) throw new NullPointerException("FirebaseCrashlytics component is not present.");
                    crashlytics = instance;
                    initialized = true;
                }
            }
        }
        return true;
    }

    public static void log(String msg) {
        if (!initialized) return;
        try {
            CrashlyticsCore core = crashlytics.core;
            // throw null raises a NullPointerException, which the catch below prints, so a missing
            // core only drops this log line.
            if (core == null) throw null;
            // Elapsed time since the core started, e.g. a startTime of 1000 and a current time of
            // 4500 give 3500.
            long millis = System.currentTimeMillis() - core.startTime;
            CrashlyticsController controller = core.controller;
            // The write happens later on the controller's background worker, so log returns before
            // the message is stored.
            controller.backgroundWorker.submit(new LogWriteTask(controller, millis, msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void recordException(Throwable th) {
        if (!initialized) return;
        try {
            crashlytics.recordException(th);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCustomKey(String key, String value) {
        if (!initialized) return;
        try {
            crashlytics.core.setCustomKey(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setBoolCustomKey(String key, boolean value) {
        if (!initialized) return;
        try {
            // Booleans are stored as the strings "true" or "false".
            crashlytics.core.setCustomKey(key, Boolean.toString(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
