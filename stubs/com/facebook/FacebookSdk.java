// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context the SDK works with.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        Log.d("FacebookSDK", "sdkInitialize");
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        Log.d("FacebookSDK", "setIsDebugEnabled " + enabled);
    }
}
