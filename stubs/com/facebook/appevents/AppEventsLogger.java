// Stand-in for the Facebook SDK's AppEventsLogger: writes the app events it receives to the log.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Only writes events to the log; the Facebook SDK batches them and sends them to its servers.
 */
public final class AppEventsLogger {
    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static void activateApp(Application application) {
        FacebookSdk.sdkInitialize(application);
        Log.d("FacebookSDK", "activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d("FacebookSDK", "logEvent " + packageName + " " + eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.d("FacebookSDK", "logPurchase " + packageName + " " + amount + " " + currency.getCurrencyCode() + " " + parameters);
    }
}
