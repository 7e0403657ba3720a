// Stand-in for AppsFlyer's AppsFlyerLib, one state per application: holds the launch report until a customer user id arrives when told to wait; writes what it receives to the log.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Sends nothing: launches, user ids and events only go to the log, where AppsFlyer's SDK reports
 * them to its servers.
 */
public final class AppsFlyerLib {
    private static AppsFlyerLib instance;

    private Context application;
    public AppsFlyerConversionListener conversionListener;
    private String devKey;
    private boolean waitForCustomerUserId;
    private boolean launchHeld;
    private String customerUserId;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) instance = new AppsFlyerLib();
        return instance;
    }

    private synchronized void attach(Context context) {
        Context app = context.getApplicationContext();
        if (app != application) {
            application = app;
            conversionListener = null;
            devKey = null;
            waitForCustomerUserId = false;
            launchHeld = false;
            customerUserId = null;
        }
    }

    /**
     * Only logs the flag; AppsFlyer's own call turns its debug logging on or off.
     */
    public void setDebugLog(boolean debug) {
        Log.d("AppsFlyer", "setDebugLog " + debug);
    }

    public synchronized void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        boolean wait = waitForCustomerUserId;
        attach(context);
        waitForCustomerUserId = wait;
        devKey = key;
        conversionListener = listener;
        Log.d("AppsFlyer", "init " + key);
        return this;
    }

    public void startTracking(Application application) {
        startTracking(application, devKey);
    }

    public synchronized void startTracking(Application application, String key) {
        if (this.application != application) attach(application);
        devKey = key;
        if (waitForCustomerUserId && customerUserId == null) {
            launchHeld = true;
            Log.d("AppsFlyer", "launch held until a customer user id is set");
        } else {
            Log.d("AppsFlyer", "launch sent key=" + key + " customerUserId=" + customerUserId);
        }
    }

    public synchronized void setCustomerIdAndTrack(String id, Context context) {
        customerUserId = id;
        Log.d("AppsFlyer", "setCustomerUserId " + id);
        if (launchHeld && id != null) {
            launchHeld = false;
            Log.d("AppsFlyer", "launch sent key=" + devKey + " customerUserId=" + id);
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
    }
}
