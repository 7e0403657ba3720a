// Stand-in for Crashlytics' core (obfuscated d.c.b.n.e.k): start time, controller and custom keys.
package d.c.b.n.e.k;

import android.util.Log;

public final class CrashlyticsCore {
    public final long startTime = System.currentTimeMillis();
    public final CrashlyticsController controller = new CrashlyticsController();

    public void setCustomKey(String key, String value) {
        Log.d("Crashlytics", "setCustomKey " + key + "=" + value);
    }
}
