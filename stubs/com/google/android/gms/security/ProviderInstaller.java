// Stand-in for Google Play services' ProviderInstaller: the JVM's own security provider is already current.
package com.google.android.gms.security;

import android.content.Context;
import android.util.Log;

public class ProviderInstaller {
    public static void installIfNeeded(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        Log.d("ProviderInstaller", "installIfNeeded: platform provider kept");
    }
}
