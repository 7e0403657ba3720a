// Stand-in for Firebase Crashlytics: writes recorded exceptions to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

public final class FirebaseCrashlytics {
    public final CrashlyticsCore core = new CrashlyticsCore();

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "recordException " + throwable);
    }
}
