// Stand-in for Firebase Crashlytics (obfuscated d.c.b.n): writes recorded exceptions to the log.
package d.c.b.n;

import android.util.Log;

import d.c.b.n.e.k.CrashlyticsCore;

public final class FirebaseCrashlytics {
    public final CrashlyticsCore core = new CrashlyticsCore();

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "recordException " + throwable);
    }
}
