/*
 * Hosts a script-driven web view (ScriptBridge) and connects it to native helpers for billing,
 * permissions, real-time audio, storage and analytics. onCreate first checks the WebView major
 * version; if it is too old it sets initFailure and returns, and most later lifecycle callbacks
 * return early on that flag. Each lifecycle callback reports a named event to the page through
 * evaluateScript, which drops scripts until mIsWebLoaded is true, while runScriptFirst queues them
 * in pendingScripts instead. mResumeCount is bumped on every pause and resume so delayed work can
 * tell the state changed, and the back key drives a two-press exit through mExitFlag and
 * ExitHandler.
 */
package com.peldevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ServerProtocol;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.billing.AppStorage;
import app.billing.AudioPlayer;
import app.billing.AudioRouteObserver;
import app.billing.BillingManager;
import app.billing.DialogShowTask;
import app.billing.ImageChooser;
import app.billing.NetworkChangeReceiver;
import app.billing.NotificationChannels;
import app.billing.PermissionRequester;
import app.billing.ScriptBridge;
import app.billing.WebClearClickListener;
import app.crashreport.CrashReporter;
import app.rtc.RtcListener;
import app.rtc.RtcManager;
import app.rtc.RtcEngineManager;
import app.rtc.RtmManager;
import app.util.NetworkStatus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

public class MainActivity extends Activity implements BillingManager.BillingListener, RtcListener, PermissionRequester.PermissionCallback {
    /**
     * Set by tryExit and cleared by ExitHandler after 1800 ms or by the second back press; while
     * true, a back press finishes the activity.
     */
    public static boolean mExitFlag = false;
	/**
	 * Holds the exit hint so both the second back press and ExitHandler can cancel it.
	 */
	public static Toast mToast = null;
    
	public static float scaleFactor = 1.0f;
    public static int designWidth = 360;
    public static int designHeight = 640;
    /**
     * Filled in onCreate from the DEBUG_URL preference, or from the server_addr string resource
     * when that preference is "default" or rejected.
     */
    public static String serverAddr;
    public Context mContext = null;
    public static MainActivity mInstance;
    public ScriptBridge mWebView = null;
    /**
     * Written by checkWebViewVersion; 0 means none of the version sources could be parsed.
     */
    public int mWebViewVersion = 0; 
    /**
     * onDestroy waits on this lock for up to 5 seconds after asking the page to clear itself.
     */
    public final Object webClearLock = new Object();
    /**
     * Toggled only by handleLifecycleEvent: true on ENTER_ROOM, false on EXIT_ROOM.
     */
    public boolean mIsSplashVisible = false;

    public enum TabID {
        TAB_WEBVIEW, TAB_SPLASHLOGIN
    }
    /**
     * Starts as TAB_SPLASHLOGIN, so the first setTab(TAB_WEBVIEW) is not skipped by the same-tab
     * check.
     */
    public TabID mCurTab = TabID.TAB_SPLASHLOGIN;
    public TabID mDefaultTab = TabID.TAB_WEBVIEW;

    /**
     * A 30-second timer that shows the failed-network dialog through DialogShowTask unless dismiss
     * runs first. The handler is built in the constructor, so the checker must be created on a
     * thread with a looper. onCreate does this after mContext is assigned, which the dialog
     * builder needs.
     */
    public class WebLoadChecker {
        private static final int CHECK_PERIOD = 30000;

        private static final int MSG_DISMISS_WEB_LOAD_DIALOG = 0;

        public boolean mIsStarted = false;
        public AlertDialog mDismissDialog;
        public Handler mTimeoutHandler;
        public final MainActivity activity = MainActivity.this;

        public WebLoadChecker() {
            mTimeoutHandler = new WebLoadCheckerHandler(this);

            Context context = mContext;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.webview_failed_network))
                    .setCancelable(false)
                    .setPositiveButton("OK", new WebClearClickListener(this, MainActivity.this));
            // The dialog is not cancelable, so only its OK button, handled by
            // WebClearClickListener, closes it.
            mDismissDialog = builder.create();
        }

        /**
         * Idempotent while started: a second start does not queue a second message or reset the
         * delay.
         */
        public void start() {
            Log.d("[BRBR] MainActivity", "WebLoadChecker.start() isStarted: " + mIsStarted);
            if (!mIsStarted) {
                mIsStarted = true;
                mTimeoutHandler.sendEmptyMessageDelayed(MSG_DISMISS_WEB_LOAD_DIALOG, CHECK_PERIOD);
            }
        }

        /**
         * Clears the flag, drops the pending timeout and dismisses the dialog even if it was never
         * shown; does nothing when the checker was not started.
         */
        public void dismiss() {
            Log.d("[BRBR] MainActivity", "WebLoadChecker.dismiss() isStarted: " + mIsStarted);
            if (mIsStarted) {
                mIsStarted = false;
                mTimeoutHandler.removeMessages(MSG_DISMISS_WEB_LOAD_DIALOG);
                mDismissDialog.dismiss();
            }
        }

        /**
         * Leaves mIsStarted set, so onResume knows to re-arm the timer.
         */
        public void onPause() {
            Log.d("[BRBR] MainActivity", "WebLoadChecker.onPause()");
            if (mIsStarted) {
                mTimeoutHandler.removeMessages(MSG_DISMISS_WEB_LOAD_DIALOG);
            }
        }

        /**
         * Re-arms with the full period rather than the time that was left. For example, a pause at
         * 20 s followed by a resume shows the dialog 30 s after the resume, 50 s after start.
         */
        public void onResume() {
            Log.d("[BRBR] MainActivity", "WebLoadChecker.onResume()");
            if (mIsStarted) {
                mTimeoutHandler.sendEmptyMessageDelayed(MSG_DISMISS_WEB_LOAD_DIALOG, CHECK_PERIOD);
            }
        }
    }

    /**
     * A static class holding only a weak reference, so a queued message does not keep the checker
     * or its activity reachable; if the checker has been collected, the message is ignored.
     */
    public static class WebLoadCheckerHandler extends Handler {
        public final WeakReference<WebLoadChecker> outerClass;

        public WebLoadCheckerHandler(WebLoadChecker outerClass){
            this.outerClass = new WeakReference<WebLoadChecker>(outerClass);
        }

        @Override
        public void handleMessage(Message msg) {
            WebLoadChecker webLoadChecker = this.outerClass.get();

            if (webLoadChecker != null) {
                switch (msg.what) {
                    case WebLoadChecker.MSG_DISMISS_WEB_LOAD_DIALOG:
                        // Posting through runOnUiThread guarantees the dialog is shown on the UI
                        // thread, whichever looper delivers the message.
                        webLoadChecker.activity.runOnUiThread(new DialogShowTask(webLoadChecker));
                        break;
                }
            }
        }
    }

    public WebLoadChecker mWebLoadChecker = null;
    /**
     * Gate for evaluateScript: while false, scripts passed to it are silently dropped.
     */
    public boolean mIsWebLoaded = false;
    /**
     * The back key is passed to the page only when this is true and the web tab is current.
     */
    public boolean mIsPageReady = false;
    /**
     * Scripts queued by runScriptFirst while the page is not loaded, kept in call
     * order.
     */
    public Vector<String> pendingScripts = new Vector<String>();
    public int mSavedScriptCount = 0;

    /**
     * Message 0 ends the double-back window by cancelling the hint toast and clearing mExitFlag.
     */
    public static class ExitHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 0:
                    if(mToast != null){
                        mToast.cancel();
                        mToast = null;
                    }
                    mExitFlag = false;
                    break;
            }
        }
    }

    public Handler mExitHandler = null;

    /**
     * Created with the activity on the main thread. It delays mPauseTimerRunnable and also serves
     * as the lock that guards mTimerPaused between that runnable and onResume.
     */
    public final Handler mHandler = new Handler();
    public Runnable mPauseTimerRunnable = null;
    public boolean mTimerPaused = false;

	public ImageChooser mActivityResultHandler = null;

    public PermissionRequester mPermissionHelper = null;
    public AudioRouteObserver mWebHelper = null;
    public AudioPlayer webCleaner = null;
    public AppStorage mSessionHelper = null;
    public boolean mSessionFlag = false;

    public NetworkChangeReceiver mNetworkReceiver = null;

    /**
     * Incremented in onPause and onResume; showNetworkWarning compares against it to skip stale
     * checks.
     */
    public int mResumeCount = 0;

    /**
     * Channel name that onResult passes back to the page for request code 3005; it is cleared
     * after use.
     */
    public String mRequestAddChannel = "";
    /**
     * When true, onPause does not schedule pausing the web timers.
     */
    public boolean inRoomAtPaused = false;

    public FirebaseAnalytics analytics;
    public AppEventsLogger facebookLogger;
    public MainActivity mCurrentActivity = null;

    public void runScript(String script) {
        evaluateScript(script, false);
    }

    /**
     * Logs at most the first 100 characters of the script. When the page is not loaded, the script
     * is dropped rather than queued. The WebView call is posted to the UI thread, and mWebView is
     * checked again inside the runnable because it may change before the runnable runs.
     */
    public void evaluateScript(final String script, Boolean isLogged) {
        String logScript = (script.length() > 100) ? script.substring(0, 100) : script;
        if (isLogged) {
            Log.d("[BRBR] MainActivity", "evaluateScript() script: " + logScript + ", isWebLoaded: " + mIsWebLoaded);
        }
        if (mIsWebLoaded) {
            runOnUiThread(() -> {
                if (mWebView != null) {
                    mWebView.evaluateScript(script, null);
                }
            });
        }
    }

    /**
     * Unlike runScript, keeps scripts issued before the page loads: they are appended to
     * pendingScripts in call order. This method does not run the queue.
     */
    public void runScriptFirst(String script) {
        Log.d("[BRBR] MainActivity", "runScriptFirst() isWebLoaded: " + mIsWebLoaded + ", script: " + script);
        if (mIsWebLoaded) {
            evaluateScript(script, false);
        } else {
            pendingScripts.addElement(script);
        }
    }

    public BillingManager serviceHelper = null;
    public RtcManager pushClient = null;
	
	public SplashFragment splashFragment;
	public LoadingFragment loadingFragment;
	
	public ImageView splashImageView;
    public ValueCallback<Uri[]> filePathCallback;
    public Uri mFileUri;

    public boolean initFailure = false;
    public boolean beRequiredPermissions = false;
    public int minWebVersion = 0;


	@Override
	public void onResult(int requestCode, boolean result) {
		Log.d("[BRBR] MainActivity", "permissionReceived() reqCode:" + requestCode+ ", granted:" + result);
		if(requestCode == 3005){
			Log.d("[BRBR] MainActivity", "permissionReceived() catch Mic Request in mainActivity. result:"+result);
			evaluateScript("AndroidHandler.enterRoomAfterPermission(\"" + mRequestAddChannel + "\", "+result+")", false);
			mRequestAddChannel = "";
        }else {
			Log.d("[BRBR] MainActivity", "permissionReceived() is not catched in mainActivity");
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
        
		Log.d("[BRBR] MainActivity", "dispatchKeyEvent: " + keyCode + ", action: " + event.getAction() +", curTab: " + mCurTab);
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (mExitFlag) {
                        Log.d("[BRBR] MainActivity", "dispatchKeyEvent: mExitFlag is turned on");
						if (mToast != null) {
							mToast.cancel();
							mToast = null;
						}
                        // During an incoming call the second press only closes the exit window
                        // instead of finishing.
                        if (MyApplication.getIsAnswering()) {
                            Log.d("[BRBR] MainActivity", "dispatchKeyEvent: Incoming call exists. Ignore exit.");
                            mExitFlag = false;
                        }else{
                            Log.d("[BRBR] MainActivity", "dispatchKeyEvent: finish app");
                            finish();
                        }
					}else if(mCurTab == TabID.TAB_WEBVIEW && mWebView!= null && mIsPageReady){
                        evaluateScript("dispatchKeyEvent: AndroidHandler.OnBackButtonPressed()", false);
					}
					else {
						tryExit(mContext);
					}
				}
				return true;

			default:
                Log.d("[BRBR] MainActivity", "super.dispatchKeyEvent");
				return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * resumeCount is the value captured when the check was posted. Any pause or resume since then
	 * changes mResumeCount, and the check is skipped. For example, onResume posts with 4; if
	 * onPause runs within the second, the count becomes 5 and no toast appears.
	 */
	public final void showNetworkWarning(int resumeCount) {
        if (resumeCount != mResumeCount) {
            Log.d("[BRBR] MainActivity", "NetworkManager: App state is changed. Do not check network.");
            return;
        }

        if (NetworkStatus.isConnected(mContext) == false) {
        	Toast.makeText(this, getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
	    }
	}

    /**
     * Returns false and posts an update dialog to the main looper when the major version is below
     * 56, which includes 0 when the version is unknown. The dialog's OK button opens the store
     * listing through a market link, falls back to the https store page if no activity handles
     * that link, and then finishes the activity.
     */
    public final boolean checkWebViewVersion() {
        mWebViewVersion = getWebViewMajorVersion();
        if (mWebViewVersion < 56) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run () {
                    try {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        alertDialogBuilder.setMessage(getString(R.string.webview_need_update));
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview"));
                                    MainActivity.this.startActivity(goMarket);
                                    finish();
                                } catch (ActivityNotFoundException anfe) {
                                    Log.d("[BRBR] MainActivity", "No Intent to open market://");
                                    Intent goMarketWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
                                    MainActivity.this.startActivity(goMarketWeb);
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        if (!MainActivity.this.isFinishing())
                            alertDialogBuilder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // onCreate treats false as an init failure and returns before any layout or helper is
            // built.
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Tries three sources in order: WebView.getCurrentWebViewPackage on API 24 and up, then the package info for
     * com.google.android.webview, then the Chrome/ token of a temporary WebView's user agent.
     * Returns 0 when none of them parses.
     */
    public final int getWebViewMajorVersion() {
        PackageInfo pinfo = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                pinfo = WebView.getCurrentWebViewPackage();
            } catch (Throwable ex) {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
            }
        }

        if (pinfo == null) {
            try {
                pinfo = getPackageManager().getPackageInfo("com.google.android.webview", 0);
            } catch (PackageManager.NameNotFoundException nf) {
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }
        }

        int version = 0;
        if (pinfo != null) {
            CrashReporter.setCustomKey("webview_version_name", pinfo.versionName);
            String[] versionLabel = null;
            try {
                // The major version is the text before the first dot; for example,
                // "119.0.6045.193" yields 119.
                versionLabel = pinfo.versionName.split("\\.");
                if (versionLabel.length != 0) {
                    version = Integer.parseInt(versionLabel[0]);
                }
            } catch (NumberFormatException e) {
                if (versionLabel == null) {
                    throw e;
                } else {
                    // If the first dot-segment holds more than digits, the part before the first
                    // space is tried. For example, a versionName "120 dev" yields 120.
                    String[] versionLabel2 = versionLabel[0].split(" ");
                    if (versionLabel2.length > 0) {
                        try {
                            version = Integer.parseInt(versionLabel2[0]);
                        } catch (NumberFormatException e2) {
                            // version stays 0, so the user agent below gives it
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                CrashReporter.recordException(ex);
            }
        }

        // Reached when no package source produced a version. A throwaway WebView is created to
        // read its user agent and is destroyed afterwards. Parse failures are caught by the inner
        // handler, so destroy still runs.
        if (version == 0) try {
            WebView tempWebView = new WebView(this);
            try {
                String ua = tempWebView.getSettings().getUserAgentString();
                CrashReporter.setCustomKey("webview_user_agent", ua);
                String[] parts = ua.split(" ");
                for (String part : parts) {
                    if (part.startsWith("Chrome/")) {
                        // 7 is the length of "Chrome/". For example, "Chrome/119.0.6045.193"
                        // becomes "119.0.6045.193", and its first dot-segment gives 119.
                        part = part.substring(7);
                        Log.d("[BRBR] MainActivity", "Chrome Version: " + part);
                        String[] vnums = part.split("\\.");
                        if (vnums != null && vnums.length != 0) {
                            version = Integer.parseInt(vnums[0]);
                            Log.d("[BRBR] MainActivity", "mWebViewVersion: " + version);
                            break;
                        }
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                CrashReporter.recordException(exc);
            }

            tempWebView.destroy();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return version;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("[BRBR] MainActivity", "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);
		// The Play services dialog starts its intent from this activity; its result belongs to the splash fragment.
		if (requestCode == 1011 && splashFragment != null) {
			splashFragment.onActivityResult(requestCode, resultCode, data);
		}
		if(mActivityResultHandler != null) {
			mActivityResultHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent i;

		Log.d("[BRBR] MainActivity", "onCreate()");
		super.onCreate(savedInstanceState);

        CrashReporter.init();
	    CrashReporter.log("Start MainActivity.onCreate()");

        mCurrentActivity = this;
        mInstance = this;

		String mDevKey = "YOUR_APPSFLYER_DEV_KEY";
		AppsFlyerLib.getInstance().startTracking(this.getApplication(), mDevKey);

        // On failure the layout is never inflated and no helpers exist, so the other callbacks
        // check initFailure before touching them.
        if (checkWebViewVersion() == false) {
            initFailure = true;
            return;
        }

		setContentView(R.layout.activity_webview_main);
		mContext = MainActivity.this;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String rawServerAddr = preferences.getString("DEBUG_URL", "default");
		if (rawServerAddr == null || (!rawServerAddr.equals("default") && !rawServerAddr.startsWith("https://"))) {
			Log.d("[DebugUtil]", "WRONG DEBUG URL:"+ rawServerAddr +" Change it to default");
			rawServerAddr = "default";
		}else{
			Log.d("[DebugUtil]", "READ DEBUG URL:" + rawServerAddr);
		}
		serverAddr = rawServerAddr;
		if(serverAddr.equals("default")){
			serverAddr = getString(R.string.server_addr);
		}
		Log.d("[BRBR] MainActivity", "Main URL address : " + serverAddr);
		FragmentManager fm = getFragmentManager();
		
		// The splash view is hidden at startup even though mCurTab still reads TAB_SPLASHLOGIN.
		splashFragment = (SplashFragment)fm.findFragmentById(R.id.fragment_splash);
		if (splashFragment != null) {
		    View v = splashFragment.getView();
			if (v != null)
				v.setVisibility(View.INVISIBLE);
			Log.d("[BRBR] SplashFragment", "hide() called.");
		}

		loadingFragment = (LoadingFragment)fm.findFragmentById(R.id.fragment_loading);
		if (loadingFragment != null) {
		    loadingFragment.hide();
        }

		splashImageView = mCurrentActivity.findViewById(R.id.splashView);
		
        // getIdentifier returns 0 when the system has no such dimen, and then the splash layout is
        // left unchanged.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        Log.d("[BRBR] MainActivity", "status_bar_height resourceId : " + resourceId);
        if (resourceId > 0) {
            int topBarHeight = getResources().getDimensionPixelSize(resourceId);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) splashImageView.getLayoutParams();
            // Moves the splash image up by the status bar height. For example, a 24 px bar turns a
            // topMargin of 0 into -24.
            lp.topMargin -= topBarHeight;

            splashImageView.setLayoutParams(lp);
        }

		// initUI creates mWebView, which mPauseTimerRunnable and onDestroy later use.
		initPushClient();
		initUI();
        serviceHelper = new BillingManager(this);
        serviceHelper.setListener(this);
        mPermissionHelper = new PermissionRequester(this);
        mWebHelper = new AudioRouteObserver(this);
        webCleaner = new AudioPlayer(this);
        mActivityResultHandler = new ImageChooser(this, mPermissionHelper);
        mSessionHelper = new AppStorage(this, mPermissionHelper);
        mWebLoadChecker = new WebLoadChecker();

        mExitHandler = new ExitHandler();

        // pauseTimers is process-wide in WebView, so this pauses timers for all web views. The
        // flag under mHandler's lock makes the pause happen once and lets onResume undo it.
        mPauseTimerRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized(mHandler) {
                    if (!mTimerPaused) {
                        Log.d("[BRBR] MainActivity", "Pause web timers");
                        mWebView.pauseTimers();
                        mTimerPaused = true;
                    }
                }
            }
        };

		// Obtain the FirebaseAnalytics instance.
		initAnalytics();

		facebookLogger = AppEventsLogger.newLogger(this);

		String graphApiVer = ServerProtocol.getDefaultAPIVersion();
		Log.d("[BRBR] MainActivity", "Facebook Graph API version: " + graphApiVer);

		i = getIntent();
		Log.d("[BRBR] MainActivity", "procIntentExtra: " + i.toString() + String.format(Locale.US, ", getFlags: 0x%x", i.getFlags()));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(0);

        String action = i.getAction();
        if (action != null) {
            Log.d("[BRBR] MainActivity", "[procIntentExtra] Intent Action: " + action);
            if (action.equals("android.intent.action.INROOM")) {
            }
        }
        Handler handler = new Handler();

        // Both calls go through getInstance with this activity.
        RtcEngineManager.getInstance(this).initEngine();
        
        RtmManager.getInstance(this).initClient();
        CrashReporter.log("Finished MainActivity.onCreate()");
		Log.d("[BRBR] MainActivity", "onCreate() end");
	}
    @Override
    public void onDestroy() {
        Log.d("[BRBR] MainActivity", "onDestroy()");
        CrashReporter.log("Start MainActivity.onDestroy()");

        try {
            if (pushClient != null && pushClient.getEngineManager() != null) {
                pushClient.getEngineManager().muteAllRemoteAudio(true);
                pushClient.getEngineManager().muteLocalAudio(true);
            }
        } catch (Throwable ex) {
            CrashReporter.recordException(ex);
        }

        Intent intent = NotificationChannels.launchIntent;
        if (intent != null) {
            stopService(intent);
            NotificationChannels.launchIntent = null;
        }

        if (initFailure) {
            super.onDestroy();
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(101);
        Log.d("[BRBR] MainActivity", "onDestroy() Notification removed");

        // wait releases webClearLock and returns when another thread notifies it or 5 seconds
        // pass; an interrupt is only printed.
        synchronized(webClearLock) {
            evaluateScript("AndroidHandler.webClear()", false);
            try {
                webClearLock.wait(5000);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        if (webCleaner != null) {
            webCleaner.release();
            webCleaner = null;
        }

        try {
            // A NullPointerException from leaveChannel or release still leaves pushClient null.
            if (pushClient != null) {
                pushClient.leaveChannel();
                pushClient.release();
                pushClient = null;
            }
        }
        catch (NullPointerException ex) {
            pushClient = null;
        }
		synchronized(mWebHelper) {
			// only waits until no other thread holds the helper's lock
		}
		RelativeLayout rl;
        rl = findViewById(R.id.appRelativeLayout);
        // Detaches the web view from the layout before destroying it.
        rl.removeView(findViewById(R.id.webView));
		// Destroyed only after removal from the layout, before the billing and storage helpers are
		// released.
		mWebView.destroy();
        if (serviceHelper != null) {
	        serviceHelper.detach();
	        serviceHelper = null;
        }

        if (mSessionHelper != null) {
	        mSessionHelper.dispose();
	        mSessionHelper = null;
        }
        super.onDestroy();

        CrashReporter.log("Finisned MainActivity.onDestroy()");
    }

	@Override
	public void onPause() {
		Log.d("[BRBR] MainActivity", "Start onPause()");
		super.onPause();
        if (initFailure) return;

        ++mResumeCount;
		
		evaluateScript("javascript:AndroidHandler.MainActivity('onPause')", false);

        mWebLoadChecker.onPause();
        Log.d("[BRBR] MainActivity", "inRoomAtPaused is "+mCurrentActivity.inRoomAtPaused);
        if(mCurrentActivity.inRoomAtPaused==false) {
            mHandler.postDelayed(mPauseTimerRunnable, 7_000);
        }
		Log.d("[BRBR] MainActivity", "Finisned onPause()");
	}

	 @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("[BRBR] MainActivity", "onRequestPermissionsResult");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mPermissionHelper != null) {
            mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}

	@Override
	public void onRestart() {
		Log.d("[BRBR] MainActivity", "Start onRestart()");
		super.onRestart();
        if (initFailure) return;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(101);

		evaluateScript("javascript:AndroidHandler.MainActivity('onRestart')", false);
		Log.d("[BRBR] MainActivity", "Finisned onRestart()");
	}

    @Override
    public void onResume() {
		Log.d("[BRBR] MainActivity", "Start onResume()");
        try {
            super.onResume();
        } catch (IllegalStateException | IllegalArgumentException e) {
            // mark the super call as made so the framework does not throw afterwards
            try {
                final Field mCalled = Activity.class.getDeclaredField("mCalled");
                mCalled.setAccessible(true);
                mCalled.set(this, true);
            } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException ee) {
                CrashReporter.log("Error onResume: " + ee.toString());
            }
            CrashReporter.recordException(e);
            finish();
        }

        if (initFailure) return;

        // Invalidates any earlier network check that is still pending.
        ++mResumeCount;
		
        mWebLoadChecker.onResume();

		// Removing the pending pause first means a return within 7 seconds never pauses the
		// timers; timers are resumed only if the pause actually ran.
		mHandler.removeCallbacks(mPauseTimerRunnable);
		synchronized(mHandler) {
			if(mTimerPaused) {
				Log.d("[BRBR] MainActivity", "Resume web timers");
                mWebView.resumeTimers();
                mTimerPaused = false;
			}
		}
		evaluateScript("javascript:AndroidHandler.MainActivity('onResume')", false);

        // Captured so the check posted one second later can detect an intervening pause or resume.
        final int currentResumeCount = mResumeCount;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showNetworkWarning(currentResumeCount);
            }
        }, 1000);
		Log.d("[BRBR] MainActivity", "Finisned onResume()");
	}

	@Override
	public void onStart() {
		Log.d("[BRBR] MainActivity", "Start onStart()");
        MyApplication.appReady = true;
        Log.d("[BRBR] MainActivity", "onStart() MyApplication.isMainForeground: true" );
		super.onStart();
        if (initFailure) return;

        mNetworkReceiver = new NetworkChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mNetworkReceiver, filter);

		evaluateScript("javascript:AndroidHandler.MainActivity('onStart')", false);
		handleLifecycleEvent(LifecycleEvent.ONSTART);
		Log.d("[BRBR] MainActivity", "Finisned onStart()");
	}

	@Override
	public void onStop() {
		MyApplication.appReady = false;
		Log.d("[BRBR] MainActivity", "onStop() MyApplication.isMainForeground: false, isFinishing: " + isFinishing());

		if (mNetworkReceiver != null) {
		    Log.d("[BRBR] MainActivity", "onStop() unregisterNetworkReceiver");
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
		super.onStop();
        if (initFailure) return;

		evaluateScript("javascript:AndroidHandler.MainActivity('onStop')", false);
		handleLifecycleEvent(LifecycleEvent.ONSTOP);
		Log.d("[BRBR] MainActivity", "Finisned onStop()");
	}

	/**
	 * Registers this activity as the listener of the shared RtcManager instance; onDestroy
	 * releases it.
	 */
	public void initPushClient() {
        pushClient = RtcManager.getInstance(this);
        pushClient.setListener(this);
	}

	public void initAnalytics() {
		analytics = FirebaseAnalytics.getInstance(this);
	}

	public final void initUI() {
		Log.d("[BRBR] MainActivity", "InitUI()");
        mWebView = ScriptBridge.create(this);
	}


	public enum LifecycleEvent {
		ENTER_ROOM, EXIT_ROOM, ONSTOP, ONSTART
	}

	/**
	 * Synchronized on the activity. Only ENTER_ROOM and EXIT_ROOM change state, and ONSTART and
	 * ONSTOP pass through the default branch. The empty blocks only wait for mWebHelper's lock to
	 * be free.
	 */
	public synchronized void handleLifecycleEvent(LifecycleEvent event) {
	    switch (event) {
			case ENTER_ROOM:
				synchronized(mWebHelper) {
				    // only waits until no other thread holds the helper's lock
				}
				mIsSplashVisible = true;
				break;
			case EXIT_ROOM:
				mIsSplashVisible = false;
				synchronized(mWebHelper) {
					// only waits until no other thread holds the helper's lock
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns early when the tab is already current. mCurTab changes only if the switch finishes
	 * without throwing. For example, a null splashFragment throws inside the switch, the tab stays
	 * unchanged, and a later call tries again.
	 */
	synchronized public void setTab(TabID id) {
	    Log.d("[BRBR] MainActivity", "setTab() to: " + id + ", before id: " + mCurTab);
	    if (mCurTab == id)
	        return;

        try {
            switch (id) {
                case TAB_WEBVIEW:
                    View v = splashFragment.getView();
                    if (v != null)
                        v.setVisibility(View.INVISIBLE);
                    Log.d("[BRBR] SplashFragment", "hide() called.");
                    // The background is set to black and then to transparent before the view is
                    // made visible.
                    mWebView.setBackgroundColor(Color.BLACK);
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                    mWebView.setVisibility(View.VISIBLE);
                    Log.d("[BRBR] MainActivity", "setTab() visible webview");

                    break;
                case TAB_SPLASHLOGIN:
                    View splashView = splashFragment.getView();
                    if (splashView != null)
                        splashView.setVisibility(View.VISIBLE);
                    Log.d("[BRBR] SplashFragment", "show() called.");

                    break;
                default:
                    break;

            }
            mCurTab = id;
        }
        catch (Exception ex) {
            CrashReporter.recordException(ex);
            ex.printStackTrace();
        }

	}

	/**
	 * Does nothing during an incoming call or while the exit window is already open. Otherwise it
	 * opens the window, shows the hint and schedules message 0 for 1800 ms later. A failure to
	 * show the toast is ignored, but the flag and timer are still set.
	 */
	public void tryExit(Context c) {
		Log.d("[BRBR] MainActivity", "tryExit!!!" + mExitFlag);
        if (MyApplication.getIsAnswering()) {
            Log.d("[BRBR] MainActivity", "Incoming call exists. Do not show exit toast.");
            return;
        }

		if (mExitFlag == false) {
			Log.d("[BRBR] MainActivity", "mExitFlag is false. will be changed to true");
			mExitFlag = true;
            try {
                mToast = Toast.makeText(c, getString(R.string.exit_back_again), Toast.LENGTH_LONG);
                mToast.show();
            } catch (Throwable ex) {
            }
			mExitHandler.sendEmptyMessageDelayed(0, 1800);
		}
	}
}
