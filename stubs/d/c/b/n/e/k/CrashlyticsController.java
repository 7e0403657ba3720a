// Stand-in for Crashlytics' controller (obfuscated d.c.b.n.e.k): its worker f runs the log writes.
package d.c.b.n.e.k;

import android.util.Log;

public final class CrashlyticsController {
    public static final class Worker {
        public void b(Runnable task) {
            task.run();
        }
    }

    public final Worker f = new Worker();

    void writeToLog(long timestamp, String message) {
        Log.d("Crashlytics", "log " + timestamp + " " + message);
    }
}
