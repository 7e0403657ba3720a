// Stand-in for Firebase Analytics' measurement manager: executor, user property, user id.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.TreeSet;
import java.util.concurrent.Executor;

public final class MeasurementManager {
    public final Executor executor = command -> new Handler(Looper.getMainLooper()).post(command);

    /**
     * Both setters here only log; unlike Firebase Analytics, nothing is stored or uploaded.
     */
    public void setUserProperty(String origin, String name, Object value, boolean fromApp) {
        Log.d("FirebaseAnalytics", "setUserProperty " + name + "=" + value);
    }

    void setUserId(String userId) {
        Log.d("FirebaseAnalytics", "setUserId " + userId);
    }

    public static String toText(Bundle params) {
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<>(params.keySet())) {
            if (text.length() > 1) text.append(", ");
            text.append(key).append('=').append(params.get(key));
        }
        return text.append('}').toString();
    }
}
