/*
 * Runs process-wide setup and holds static state shared across the app. onCreate initialises crash
 * reporting with 64-bit and ABI details, then Facebook and AppsFlyer, reads the version from
 * PackageInfo and initialises Realm, and finally registers itself for activity lifecycle callbacks
 * to track the live MainActivity. The static fields hold the application context, profile string,
 * login provider and answering flag; onActivityDestroyed resets them when MainActivity goes away.
 * AppsFlyer conversion and app-open results are copied into Bundles and logged to Firebase
 * Analytics. The referrer and Facebook uid are written to default SharedPreferences, which only
 * works once onCreate has set appContext.
 */
package com.peldevan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;


import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.crashreport.CrashReporter;

import com.getkeepsafe.relinker.MissingLibraryException;

import io.realm.Realm;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    
    /**
     * Assigned once in onCreate.
     */
    public static MyApplication instance = null;
    /**
     * Null until onCreate sets it; while null, saveFacebookUid and setReferrer log an error and
     * save nothing.
     */
    public static Context appContext = null;
    public static String profileString = "";
    public static String loginProvider = null;
    public static boolean appReady = false;
    /**
     * Read through the synchronized getIsAnswering and reset to false when MainActivity is
     * destroyed.
     */
    public static boolean isAnswering = false;
    /**
     * Set by onActivityCreated and cleared by onActivityDestroyed, only for activities whose class
     * is exactly MainActivity.
     */
    public static MainActivity mainActivity = null;

    /**
     * Filled from PackageInfo in onCreate; if the lookup throws, the code is 0 and the name empty.
     */
    public static int versionCode = 0;
    public static String versionName = "";

    // AppsFlyer
    public Bundle conversionData = null;
    /**
     * Null until the first app-open attribution callback; each callback replaces it with a fresh
     * Bundle.
     */
    public Bundle attributionData = null;

    @Override
    public void onCreate() {
        Log.d("[BRBR] MyApplication", "onCreate");
        super.onCreate();

        // CrashReporting
        CrashReporter.init();
        CrashReporter.log("Start MyApplication.onCreate()");

        // Detection depends on API level: Process.is64Bit on 23 and later, a non-empty
        // SUPPORTED_64_BIT_ABIS on 21 and 22, and a "64" substring in CPU_ABI below that; if
        // detection throws, the flag stays false.
        boolean bit64 = false;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                bit64 = Process.is64Bit();
            } else if (Build.VERSION.SDK_INT >= 21) {
                bit64 = Build.SUPPORTED_64_BIT_ABIS.length > 0;
            } else {
                bit64 = Build.CPU_ABI.contains("64");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        CrashReporter.setBoolCustomKey("64bit", bit64);

        // Crash reports carry the ABI lists on API 21 and later, and the older CPU_ABI, CPU_ABI2
        // and os.arch values below that.
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                CrashReporter.setCustomKey("abis", Arrays.toString(Build.SUPPORTED_ABIS));
                CrashReporter.setCustomKey("32bit_abis", Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
                CrashReporter.setCustomKey("64bit_abis", Arrays.toString(Build.SUPPORTED_64_BIT_ABIS));
            } else {
                CrashReporter.setCustomKey("cpu_abi", Build.CPU_ABI);
                CrashReporter.setCustomKey("cpu_abi2", Build.CPU_ABI2);
                CrashReporter.setCustomKey("os.arch", System.getProperty("os.arch"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // From here on getContext returns appContext instead of falling back to an activity.
        instance = this;
        appContext = getApplicationContext();

        // Facebook
        FacebookSdk.setIsDebugEnabled(false);
        AppEventsLogger.activateApp(this);

        // AppsFlyer
        final String AF_APIKEY = "YOUR_APPSFLYER_DEV_KEY";
            
        // These callbacks may arrive after onCreate returns; each one replaces the stored Bundle
        // rather than merging into it.
        final AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                MyApplication.this.conversionData = new Bundle();
    
                // Values of any type are flattened to strings with toString, so the Bundle holds
                // only string extras.
                for (String attrName : conversionData.keySet()
                ) {
                    Log.d(
                        "[BRBR] MyApplication",
                        "onConversionDataSuccess: attribute: " + attrName + " = " + conversionData.get(attrName));
            
                    try {
                        MyApplication.this.conversionData.putString(attrName, Objects.requireNonNull(conversionData.get(attrName)).toString());
                    } catch (java.lang.NullPointerException e) {
                        // attributes without a value are skipped
                    }
                }
                
                // The Bundle is kept in the field either way; the Firebase event is sent only when
                // a context is available.
                Context context = getContext();
                if (context != null) {
                    FirebaseAnalytics.getInstance(context).logEvent("af_install_conversion", MyApplication.this.conversionData);
                }
            }
    
            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("[BRBR] MyApplication", "onConversionDataFail: error getting conversion data: " + errorMessage);
            }
    
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                MyApplication.this.attributionData = new Bundle();
        
                for (String attrName : attributionData.keySet()
                ) {
                    Log.d("[BRBR] MyApplication", "onAppOpenAttribution: attribute: " + attrName + " = " + attributionData.get(attrName));
                    // Values are already strings, so a null value is stored as a null string
                    // rather than skipped.
                    MyApplication.this.attributionData.putString(attrName, attributionData.get(attrName));
                }
                
                Context context = getContext();
                if (context != null) {
                    FirebaseAnalytics.getInstance(context).logEvent("af_app_open_attribution", MyApplication.this.attributionData);
                }
            }
    
            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("[BRBR] MyApplication", "onAttributionFailure: error onAttributionFailure : " + errorMessage);
            }
        };

        AppsFlyerLib.getInstance().setDebugLog(true);
        // With this set, AppsFlyer holds back its launch reporting until a customer user id is
        // provided.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);
        AppsFlyerLib.getInstance().init(AF_APIKEY, conversionListener, getApplicationContext());
        // init must come before startTracking, which begins reporting with the listener registered
        // above.
        AppsFlyerLib.getInstance().startTracking(this);

        // Registered last, so mainActivity is set from the first MainActivity created after
        // application start.
        registerActivityLifecycleCallbacks(this);

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (Exception e) {
            CrashReporter.recordException(e);
            versionCode = 0;
            versionName = "";
        }

        try {
            // A MissingLibraryException is only logged as a warning, while other failures are also
            // sent to crash reporting; in both cases onCreate carries on.
            Realm.init(this);
        } catch (MissingLibraryException e) {
            Log.w("[BRBR] MyApplication", "MissingLibraryException");
            e.printStackTrace();
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
        }
        
        Log.d("[BRBR] MyApplication", "Finished onCreate()");
        CrashReporter.log("Finished MyApplication.onCreate()");
    }
    
    /**
     * Returns appContext if set. Otherwise it returns the application context of mainActivity or
     * MainActivity.mInstance, or null when neither exists.
     */
    public static Context getContext() {
        Context context = null;
        
        if (appContext == null) {
            Activity activity = (mainActivity != null) ? mainActivity : MainActivity.mInstance;
            if (activity == null) {
                context = null;
            }
            else context = activity.getApplicationContext();
        }
        else {
            context = appContext;
        }
        
        return context;
    }
    
    @Override
    public void onTerminate() {
        Log.d("[BRBR] MyApplication", "onTerminate");
        super.onTerminate();
    }

    /**
     * Synchronized on the class; returns false after MainActivity has been destroyed.
     */
    public static synchronized boolean getIsAnswering() {
        Log.d("[BRBR] MyApplication", "getIsAnswering() : " + isAnswering);
        
        return isAnswering;
    }

    public static String getLoginProvider() {
        Log.d("[BRBR] MyApplication", "[getLoginProvider] profile: " + loginProvider);

        return loginProvider;
    }

    public static String getProfileString() {
        Log.d("[BRBR] MyApplication", "[getProfileString] profile: " + profileString);

        return profileString;
    }

    /**
     * Stores uid under the "fbuid" key in default shared preferences; apply writes asynchronously,
     * and nothing is saved before appContext is set.
     */
    public static void saveFacebookUid(final String uid){
        SharedPreferences preferences = null;
        if (appContext == null) {
            Log.e("[BRBR] MyApplication", "Application is not initialized yet.");
        } else {
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }

        if(preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fbuid",uid);
        editor.apply();
    }

    /**
     * Both values are cleared again when MainActivity is destroyed.
     */
    public static void setProfileString(String profile, String provider) {
        Log.d("[BRBR] MyApplication", "[setProfileString] profile: " + profile + ", provider: " + provider);

        profileString = profile;
        loginProvider = provider;
    }

    /**
     * Persists the decoded referrer under "install_referrer", then asks MainActivity to run
     * AndroidHandler.OnInstallReferrer() so the script side can react. Before appContext is set it
     * saves nothing and returns early; once past that check, mainActivity must be non-null or the
     * last call throws.
     */
    public static void setReferrer(String referrer)
    {
        SharedPreferences preferences = null;
        if (appContext == null) {
            Log.e("[BRBR] MyApplication", "Application is not initialized yet.");
        } else {
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }

        if(preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("install_referrer", referrer);
        editor.apply();
        Log.d("[BRBR] MyApplication", "setReferrer:" + referrer);

        mainActivity.evaluateScript("AndroidHandler.OnInstallReferrer()", false);
    }


    /* onActivityCreated */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d("[BRBR] MyApplication", "onActivityCreated:" + activity.toString());
        
        // Compares exact classes, so a subclass of MainActivity would not be tracked.
        Class activityClass = activity.getClass();
        if(MainActivity.class == activityClass) {
            Log.d("[BRBR] MyApplication", "Main Activity is created");
            mainActivity = (MainActivity) activity;
        }
    }

    /* onActivityDestroyed */
    @Override
    public void onActivityDestroyed(Activity activity)
    {
        Log.d("[BRBR] MyApplication", "onActivityDestroyed:" + activity.toString());
        
        Class activityClass = activity.getClass();
        // Uses the same exact-class check as onActivityCreated, so only the tracked MainActivity
        // triggers the reset.
        if(MainActivity.class == activityClass) {
            Log.d("[BRBR] MyApplication", "Main Activity is destroyed");

            Log.d("[BRBR] MyApplication", "clearOnDestroyOfMainActivity()");
            // Reset so that a recreated MainActivity starts without a profile, provider or
            // answering state.
            profileString = "";
            loginProvider = null;
            isAnswering = false;
            
            mainActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    /* other callback */
    @Override
    public void onActivityPaused(Activity activity) {
        Log.d("[BRBR] MyApplication", "onActivityPaused:" + activity.toString());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("[BRBR] MyApplication", "onActivityResumed:" + activity.toString());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("[BRBR] MyApplication", "onActivityStarted:" + activity.toString());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d("[BRBR] MyApplication", "onActivityStopped:" + activity.toString());
    }
}
