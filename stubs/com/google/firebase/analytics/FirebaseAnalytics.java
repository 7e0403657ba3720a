// Stand-in for Firebase Analytics: writes the events it receives to the log; field measurement is its measurement manager.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.internal.measurement.MeasurementManager;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public final MeasurementManager measurement;

    private FirebaseAnalytics(MeasurementManager measurement) {
        this.measurement = measurement;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics(new MeasurementManager());
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + (params == null ? "{}" : MeasurementManager.toText(params)));
    }
}
