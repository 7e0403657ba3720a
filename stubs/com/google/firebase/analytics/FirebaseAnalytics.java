// Stand-in for Firebase Analytics: writes the events it receives to the log; field a is its measurement manager.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import d.c.a.d.g.i.h_2;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public final h_2 a;

    private FirebaseAnalytics(h_2 measurement) {
        a = measurement;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics(new h_2());
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + (params == null ? "{}" : h_2.toText(params)));
    }
}
