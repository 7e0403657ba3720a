/*
 * Drives MainActivity end to end under Robolectric, where time only moves when the paused main
 * looper is drained or advanced with idleFor. launch() builds and sets up the activity. login()
 * clicks the Google button and answers the sign-in activity with an ID token, then puts a
 * RecordingWebView inside the AndroidWebView wrapper so every later script sent to the page is
 * captured. openPage() adds the page's first-script callback on top. MainActivity, MyApplication
 * and NotificationChannels keep state in static fields, so device() resets them before each test
 * and closeExitWindow() clears the exit flag after it.
 */
package com.peldevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.billing.AndWebViewJsInterface;
import app.billing.AndroidWebView;
import app.billing.NotificationChannels;
import app.billing.VersionCheckThread;
import app.crashreport.TlsSocketFactory;

import com.sun.net.httpserver.HttpServer;

import com.google.android.gms.auth.api.signin.internal.SignInHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import local.server.StandInServer;

/** Start, hand-off to the page, lifecycle, back key, shutdown, network, referrer, version, room service. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Profile JSON expected after login; its accessToken is the same ID token that login() hands
     * back as the sign-in result.
     */
    static final String PROFILE = "{\"gender\":\"\",\"providerId\":\"google.com\",\"accessToken\":\"g-token\"}";

    /** Records what the app sends to the page (ShadowWebView keeps only the last script). */
    static class RecordingWebView extends WebView {
        /**
         * A CopyOnWriteArrayList, because the shutdown test reads this list from a second thread
         * while the main thread appends to it.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();
        boolean timersPaused;

        RecordingWebView(Context context) { super(context); }

        /**
         * Scripts are only recorded, never run, and the callback is never invoked.
         */
        @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); }
        @Override public void pauseTimers() { timersPaused = true; }
        @Override public void resumeTimers() { timersPaused = false; }
    }

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView pageView;
    RecordingWebView web;
    AndWebViewJsInterface bridge;

    @Before
    public void device() {
        // Static fields outlive a single test in the same JVM, so the exit flag, answering flag
        // and notification channel state are reset here before every test.
        Start.prepareDevice();
        app = RuntimeEnvironment.getApplication();
        MainActivity.mExitFlag = false;
        MyApplication.isAnswering = false;
        NotificationChannels.instance = null;
        NotificationChannels.launchIntent = null;
    }

    @After
    public void closeExitWindow() {
        MainActivity.mExitFlag = false;
    }

    MainActivity launch() {
        // setup() runs create, start, resume and makes the activity visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Posted start-up work, such as fragment transactions, runs here so tests see finished
        // state.
        idle();
        return activity;
    }

    /** Logs in through the Google sign-in screen's stand-in; the page's view then records scripts. */
    void login() {
        activity.splashFragment.googleCustomButton.performClick();
        // The sign-in intent is answered with RESULT_OK, the token and an expiry of now plus 3600
        // seconds, written in seconds rather than milliseconds.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(SignInHelper.EXTRA_ID_TOKEN, "g-token").putExtra(SignInHelper.EXTRA_EXPIRY, System.currentTimeMillis() / 1000 + 3600));
        idle();
        pageView = activity.findViewById(R.id.webView);
        // The bridge is whatever object the activity registered on the page's view under the name
        // MyAndroid.
        bridge = (AndWebViewJsInterface) shadowOf(pageView).getJavascriptInterface("MyAndroid");
        // From here on activity.mWebView sends to the recording view, not the page view, so only
        // scripts sent after login are captured.
        web = new RecordingWebView(activity);
        ((AndroidWebView) activity.mWebView).webView = web;
    }

    /** Launch, log in and let the page report it is loaded. */
    void openPage() {
        launch();
        login();
        // Plays the page reporting that it loaded; scripts sent up to now are dropped so each test
        // sees only its own.
        bridge.runFirstScript();
        idle();
        web.scripts.clear();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static AlertDialog shownDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no dialog was built and when the latest one is already dismissed,
        // so a null means nothing is on screen.
        return d != null && d.isShowing() ? d : null;
    }

    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type stands for no active network (null NetworkInfo); any other value becomes
        // a connected network of that ConnectivityManager type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void startPreparesHostAndHelpers() {
        // Only create() runs, so the checks see state made during creation, before start and
        // resume.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertFalse(activity.initFailure);
        assertEquals(activity.getString(R.string.server_addr), MainActivity.serverAddr);
        assertEquals(View.INVISIBLE, activity.splashFragment.getView().getVisibility());
        assertEquals(View.INVISIBLE, activity.loadingFragment.getView().getVisibility());
        assertNotNull(activity.mPermissionHelper);
        assertNotNull(activity.mWebLoadChecker);
        assertNotNull(activity.pushClient);
        assertNotNull(activity.analytics);
        assertEquals(activity, MyApplication.mainActivity);
        assertEquals(1, MyApplication.versionCode);
        assertEquals(120, activity.mWebViewVersion);
    }

    @Test
    public void startWithOldWebViewAsksForUpdate() {
        PackageInfo old = new PackageInfo();
        // With a WebView whose major version is 55, initialisation fails and a dialog asking for
        // an update is shown that can't be cancelled.
        old.versionName = "55.0.2883.91";
        ShadowWebView.setCurrentWebViewPackage(old);
        launch();
        assertTrue(activity.initFailure);
        AlertDialog d = shownDialog();
        assertEquals(activity.getString(R.string.webview_need_update), message(d));
        assertFalse(shadowOf(d).isCancelable());
    }

    @Test
    public void webViewVersionParsing() {
        launch();
        PackageInfo p = new PackageInfo();
        // The leading digits are taken: "83 beta.0.4103.3" gives 83, "74.0.3729.157" gives 74, and
        // a name not starting with a digit, "beta.74", gives 0.
        p.versionName = "83 beta.0.4103.3";
        ShadowWebView.setCurrentWebViewPackage(p);
        assertEquals(83, activity.getWebViewMajorVersion());
        p.versionName = "74.0.3729.157";
        assertEquals(74, activity.getWebViewMajorVersion());
        p.versionName = "beta.74";
        assertEquals(0, activity.getWebViewMajorVersion());
    }

    // setDebugURL, and the start's DEBUG_URL rule
    @Test
    public void debugUrlIsUsedAtNextStartOnlyWhenHttps() {
        launch();
        AndWebViewJsInterface js = new AndWebViewJsInterface(activity);
        // An http address is refused and DEBUG_URL reads "default"; an https one is stored and
        // becomes serverAddr at the next launch, while a stored ftp value falls back to the
        // server_addr resource.
        js.setDebugURL("http://dev.example.com/");
        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(app).getString("DEBUG_URL", null));
        js.setDebugURL("https://dev.example.com/");
        launch();
        assertEquals("https://dev.example.com/", MainActivity.serverAddr);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEBUG_URL", "ftp://dev.example.com/").commit();
        launch();
        assertEquals(activity.getString(R.string.server_addr), MainActivity.serverAddr);
    }

    @Test
    public void handOffPreparesAndLoadsThePage() {
        launch();
        // Preferences hold 2 and the field holds 3, so the hand-off is expected to write the
        // field's 3 back to preferences.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("minWebVersion", 2).commit();
        activity.minWebVersion = 3;
        login();
        assertEquals(PROFILE, MyApplication.getProfileString());
        assertTrue(activity.beRequiredPermissions);
        assertNotNull(bridge);
        assertEquals(View.VISIBLE, pageView.getVisibility());
        assertTrue(activity.mWebLoadChecker.mIsStarted);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("BORABORA_INROOM_NOTIFICATION"));
        assertEquals(MainActivity.serverAddr, shadowOf(pageView).getLastLoadedUrl());
        // The page is loaded from serverAddr, and the view's cache is cleared on the way.
        assertTrue(shadowOf(pageView).wasClearCacheCalled());
        assertEquals(3, activity.getPreferences(Context.MODE_PRIVATE).getInt("minWebVersion", 0));
        assertEquals(View.VISIBLE, activity.loadingFragment.getView().getVisibility());
        assertTrue(activity.loadingFragment.videoStarted);
        assertTrue(activity.loadingFragment.loadingAnimation.isRunning());
        assertEquals(View.INVISIBLE, activity.splashFragment.mView.getVisibility());
    }

    @Test
    public void runFirstScriptRunsQueuedScriptsInOrder() {
        launch();
        login();
        // Scripts sent before the page is loaded are held in pendingScripts; runFirstScript sends
        // them in queue order, marks the page loaded and stops the load watchdog.
        activity.runScriptFirst("AndroidHandler.First()");
        activity.runScriptFirst("AndroidHandler.Second()");
        List<String> queued = new ArrayList<>(activity.pendingScripts);
        assertTrue(bridge.runFirstScript());
        assertEquals(queued, web.scripts);
        assertTrue(activity.mIsWebLoaded);
        assertFalse(activity.mWebLoadChecker.mIsStarted);

        // With the loaded flag cleared again and one script queued, a second runFirstScript
        // returns false.
        activity.mIsWebLoaded = false;
        activity.runScriptFirst("AndroidHandler.OnPermissionChanged(\"mic\", 1)");
        assertFalse(bridge.runFirstScript());
    }

    @Test
    public void showWebHidesLoadingAndAsksForPermissions() {
        openPage();
        // The watchdog is restarted first so that disableWebLoadHandler can be seen stopping it.
        activity.mWebLoadChecker.start();
        bridge.disableWebLoadHandler();
        assertFalse(activity.mWebLoadChecker.mIsStarted);
        bridge.showWeb();
        idle();
        assertEquals(View.INVISIBLE, activity.loadingFragment.getView().getVisibility());
        assertFalse(activity.loadingFragment.loadingAnimation.isRunning());
        assertTrue(web.scripts.contains("AndroidHandler.OpenInitialPermissionPopUp()"));
    }

    @Test
    public void watchdogShowsNetworkDialogAfter30sAndOkFinishes() {
        launch();
        login();
        // The load watchdog fires exactly 30 s after login: nothing at 29 s, the network dialog at
        // 30 s, and its OK button finishes the activity.
        idleFor(29_000);
        assertNull(shownDialog());
        idleFor(1_000);
        AlertDialog d = shownDialog();
        assertEquals(activity.getString(R.string.webview_failed_network), message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void watchdogPauseRearmsAFullPeriodOnResume() {
        launch();
        login();
        // 20 s run, then 20 s paused; after resume a full 30 s is needed again (nothing at 29 s,
        // dialog at 30 s), so the earlier 20 s are not carried over.
        idleFor(20_000);
        controller.pause();
        idleFor(20_000);
        controller.resume();
        idleFor(29_000);
        assertNull(shownDialog());
        idleFor(1_000);
        assertNotNull(shownDialog());
    }

    @Test
    public void lifecycleReachesThePageAndPausesTimers() {
        openPage();
        controller.pause();
        // Timers keep running 6.9 s after pause and are paused by 7.1 s, so the delay lies between
        // those two points.
        idleFor(6_900);
        assertFalse(web.timersPaused);
        idleFor(200);
        assertTrue(web.timersPaused);
        controller.resume();
        // Resume undoes the pause at once, without a delay.
        assertFalse(web.timersPaused);
        controller.pause().stop().restart().resume();
        idle();
        List<String> expected = new ArrayList<>();
        // Each lifecycle callback reaches the page as a javascript: URL naming the event, in
        // callback order; the single chained call adds pause, stop, restart, start and resume.
        for (String s : new String[] {"onPause", "onResume", "onPause", "onStop", "onRestart", "onStart", "onResume"}) {
            expected.add("javascript:AndroidHandler.MainActivity('" + s + "')");
        }
        assertEquals(expected, web.scripts);
    }

    @Test
    public void inRoomKeepsTimersAndOfflineResumeWarns() {
        openPage();
        // Once in a room, 8 s of pause still leaves the timers running, unlike the 7 s case
        // without a room.
        bridge.notifyInroom("room1");
        controller.pause();
        idleFor(8_000);
        assertFalse(web.timersPaused);
        setNetwork(-1);
        controller.resume();
        // Resuming without a network shows the network toast between 0.9 s and 1.1 s after resume.
        idleFor(900);
        assertNull(toast());
        idleFor(200);
        assertEquals(activity.getString(R.string.network_not_available), toast());
    }

    @Test
    public void backKeyGoesToThePageWhenReady() {
        openPage();
        // With the page loaded, Back is handed to the page's handler and the activity stays open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.scripts.get(0).endsWith("AndroidHandler.OnBackButtonPressed()"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backTwiceWithin1800msExits() {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Without a loaded page, the first Back is consumed and shows the press-again toast; after
        // 1.8 s the exit flag is cleared, so that press no longer counts, and two presses 1 s
        // apart finish the activity.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(activity.getString(R.string.exit_back_again), toast());
        idleFor(1_800);
        assertFalse(MainActivity.mExitFlag);
        activity.dispatchKeyEvent(back);
        idleFor(1_000);
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitIsRefusedDuringAPhoneCall() {
        launch();
        AndWebViewJsInterface js = new AndWebViewJsInterface(activity);
        // checkExit sets the exit flag while no call is active; during a ringing call Back clears
        // it without finishing and checkExit leaves it unset, yet finishApp still finishes.
        js.checkExit();
        assertTrue(MainActivity.mExitFlag);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(TelephonyManager.CALL_STATE_RINGING, js.getPhoneCallState());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(MainActivity.mExitFlag);
        assertFalse(activity.isFinishing());
        js.checkExit();
        assertFalse(MainActivity.mExitFlag);
        js.finishApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shutdownClearsThePageStopsTheServiceAndReleases() throws Exception {
        openPage();
        bridge.notifyInroom("room1");
        // The page side is played by a thread that waits up to 10 s for the webClear script, then
        // calls webClearLockNotify so the shutdown waiting on it can go on.
        Thread page = new Thread(() -> {
            long end = System.currentTimeMillis() + 10_000;
            while (!web.scripts.contains("AndroidHandler.webClear()") && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            bridge.webClearLockNotify();
        });
        page.start();
        long start = System.currentTimeMillis();
        controller.pause().stop().destroy();
        // Destroy has to return in under 4 s once the page has answered.
        assertTrue(System.currentTimeMillis() - start < 4_000);
        page.join(5_000);
        // Being in a room started UndeadService; shutdown stops it and drops the cleaner, push
        // client and service helper.
        assertEquals(UndeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(activity.webCleaner);
        assertNull(activity.pushClient);
        assertNull(activity.serviceHelper);
    }

    @Test
    public void networkChangesReachThePage() {
        openPage();
        // A connectivity broadcast with no network shows a toast and sends OnNetworkChanged with
        // "0" and "none"; with wifi, InitNetworkStatus gets "1" and "wifi".
        setNetwork(-1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(activity.getString(R.string.network_not_available), toast());
        assertEquals("AndroidHandler.OnNetworkChanged(\"0\", \"none\")", web.scripts.get(0));
        assertFalse(bridge.isNetworkOnline());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        bridge.initNetworkStatus();
        assertEquals("AndroidHandler.InitNetworkStatus(\"1\", \"wifi\")", web.scripts.get(1));
        assertTrue(bridge.isNetworkOnline());
    }

    @Test
    public void installReferrerIsStoredAndAnnounced() {
        openPage();
        // The referrer extra arrives URL-encoded; it is stored decoded under install_referrer and
        // the page is told.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dads%26utm_medium%3Dcpc"));
        idle();
        assertEquals("utm_source=ads&utm_medium=cpc",
                PreferenceManager.getDefaultSharedPreferences(app).getString("install_referrer", null));
        assertTrue(web.scripts.contains("AndroidHandler.OnInstallReferrer()"));
    }

    @Test
    public void versionBelowMinimumForcesUpgrade() throws Exception {
        // A local HTTP server on port 18080 answers the version check, which runs on another
        // thread, so the loop sleeps 10 ms and drains the looper up to 500 times (about 5 s) until
        // a dialog shows.
        StandInServer server = StandInServer.start(18080, 5, 7);
        try {
            launch();
            AlertDialog d = null;
            for (int i = 0; i < 500 && d == null; i++) {
                Thread.sleep(10);
                idle();
                d = shownDialog();
            }
            assertEquals(activity.getString(R.string.force_upgrade), message(d));
            assertEquals(7, activity.minWebVersion);
            assertFalse(shadowOf(d).isCancelable());
            // OK opens the store page for this package and finishes the activity.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(Uri.parse("market://details?id=com.peldevan"), shadowOf(app).getNextStartedActivity().getData());
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedVersionDownloadChecksNothing() throws Exception {
        launch();
        // With no server listening, the thread named versionCheckThread is joined so its failed
        // download is over before checking that no dialog appeared and minWebVersion stayed 0.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("versionCheckThread")) t.join(10_000);
        }
        idle();
        assertNull(shownDialog());
        assertEquals(0, activity.minWebVersion);

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        http.createContext("/", ex -> {
            // The body is exactly the 3 bytes of "[5]".
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("[5]".getBytes());
            ex.close();
        });
        http.start();
        try {
            // run() is called on the test thread, so its result is in place when it returns.
            new VersionCheckThread(activity.splashFragment, "versionCheckThread").run();   // too short: skipped
            assertEquals(0, activity.minWebVersion);
        } finally {
            http.stop(0);
        }
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's provider, which leaves old protocols disabled
    public void tlsRetryLeavesDisabledProtocolsOff() throws Exception {
        // Sockets from TlsSocketFactory may only enable protocols the JVM's default factory
        // enables, plus TLSv1.2 and TLSv1.3; any older protocol left off by default must stay off.
        try (ServerSocket server = new ServerSocket(0);
             SSLSocket plain = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("localhost", server.getLocalPort());
             SSLSocket socket = (SSLSocket) new TlsSocketFactory().createSocket("localhost", server.getLocalPort())) {
            List<String> enabled = Arrays.asList(plain.getEnabledProtocols());
            for (String protocol : socket.getEnabledProtocols()) {
                assertTrue(protocol, enabled.contains(protocol) || protocol.matches("TLSv1\\.[23]"));
            }
        }
    }

    @Test
    public void inRoomServiceShowsTheRoomAndBadgeBroadcasts() {
        openPage();
        // notifyInroom starts UndeadService; built with that same intent, the service runs in the
        // foreground with notification id 102, and its text names the room.
        bridge.notifyInroom("Blue Lagoon");
        Intent started = shadowOf(app).getNextStartedService();
        UndeadService service = Robolectric.buildService(UndeadService.class, started).create().startCommand(0, 1).get();
        assertEquals(102, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Blue Lagoon"));
        bridge.notifyLeftRoom();
        // notifyLeftRoom stops the very intent that started the service.
        assertEquals(started, shadowOf(app).getNextStoppedService());

        // Counts 3, 0, 0 give two broadcasts, 3 then 0: the repeated 0 sends nothing.
        bridge.setBadgeCount(3);
        bridge.setBadgeCount(0);
        bridge.setBadgeCount(0);
        List<Intent> badges = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) badges.add(i);
        }
        assertEquals(2, badges.size());
        assertEquals(3, badges.get(0).getIntExtra("badge_count", -1));
        assertEquals(0, badges.get(1).getIntExtra("badge_count", -1));
    }

    /** Answers the pending permission request the way the system does. */
    void answerPermissions(int... results) {
        // The system's request intent carries the permission names; the answer echoes them with
        // the given results, where 0 is granted and -1 is denied as in PackageManager.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void permissionRequestsAnswerThePage() {
        openPage();
        bridge.askInitialRequiredPermissions();
        // Initial permissions use request code 3000, and a granted mic sends OnPermissionChanged
        // with 1.
        assertEquals(3000, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(0);
        assertTrue(web.scripts.contains("AndroidHandler.OnPermissionChanged(\"mic\", 1)"));

        web.scripts.clear();
        bridge.askMicPermissionToEnterRoom("room7");
        // Entering a room uses code 3005; a denied mic sends -1 and then the room entry with
        // false.
        assertEquals(3005, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(-1);
        assertTrue(web.scripts.toString(), web.scripts.contains("AndroidHandler.OnPermissionChanged(\"mic\", -1)"));
        assertTrue(web.scripts.contains("AndroidHandler.enterRoomAfterPermission(\"room7\", false)"));

        // Adding music also uses 3005, and a denial sends OnNoPermission for audio.
        bridge.askFilePermissionToAddMusic();
        assertEquals(3005, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissions(-1);
        assertTrue(web.scripts.contains("AndroidHandler.OnNoPermission(\"audio\")"));
    }

    @Test
    public void deviceCalls() throws Exception {
        openPage();
        activity.getResources().getConfiguration().setLocale(java.util.Locale.TAIWAN);
        // Traditional Chinese (Taiwan) maps to "zh-t", simplified Chinese (China) to "zh-s".
        assertEquals("zh-t", bridge.getLocale());
        activity.getResources().getConfiguration().setLocale(java.util.Locale.CHINA);
        assertEquals("zh-s", bridge.getLocale());

        bridge.copyText("hello");
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", toast());

        java.io.File cached = new java.io.File(activity.getExternalCacheDir(), "old.bin");
        assertTrue(cached.createNewFile());
        // Files in the external cache directory are deleted.
        bridge.clearCacheDir();
        assertFalse(cached.exists());

        bridge.keepScreenFlag(true);
        // The keep-screen flag is set through posted work, so the looper is drained before reading
        // the window flags.
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("1.0", bridge.getAppVersion());
        assertEquals(PROFILE, bridge.getProfileString());
        assertEquals(0, bridge.getPhoneCallState());
        bridge.setRoomStatus(true);
        assertTrue(activity.mIsSplashVisible);
        // Reporting 400 by 700 at density 2 sets designHeight to the reported height, 700.
        bridge.checkWebViewInnerSize(400, 700, 2f);
        assertEquals(700, MainActivity.designHeight);
        bridge.setBackgroundColor(0.2f, 0.4f, 0.6f, 1f);
        idle();
        // Colour parts from 0 to 1 scale to 0 to 255: 0.2, 0.4 and 0.6 give 51, 102 and 153, with
        // alpha 1 giving 255.
        assertEquals(Color.argb(255, 51, 102, 153), shadowOf(web).getBackgroundColor());

        bridge.openRateUs();
        assertEquals("market://details?id=com.peldevan", shadowOf(app).getNextStartedActivity().getDataString());
        bridge.openReportUser("u 1", "m2");
        // The user id is URL-encoded into the query, so "u 1" appears as "u%201".
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("=u%201&"));
        bridge.openSupportCenter("u1");
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://forms.example/support/"));
        bridge.openURL("https://help.example.com/");
        assertEquals("https://help.example.com/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    static WebResourceRequest request(String url) {
        // A bare GET request for a URL, not for the main frame and with no headers, to call
        // shouldInterceptRequest directly.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String ask(WebChromeClient chrome, String origin) {
        // Sends a microphone request from the origin and returns "granted" or "denied", or "none"
        // when the client answers neither before returning.
        String[] answer = {"none"};
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "granted"; }
            public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test
    public void webHostServesAssetsAndGuardsTheServerOrigin() throws Exception {
        openPage();
        WebViewClient client = shadowOf(pageView).getWebViewClient();
        // A CSS path on the app's own host is served from a bundled file; a missing file or
        // another host gets null, which leaves loading to the WebView.
        WebResourceResponse css = client.shouldInterceptRequest(pageView, request("https://app.example.com/css/site.css"));
        assertEquals("body{margin:0}", new String(css.getData().readAllBytes()).trim());
        assertNull(client.shouldInterceptRequest(pageView, request("https://app.example.com/css/missing.css")));
        assertNull(client.shouldInterceptRequest(pageView, request("https://cdn.example.net/css/site.css")));

        boolean[] proceeded = {false}, cancelled = {false};
        // Any SSL error shows a dialog with the go-on button hidden, and its negative button
        // cancels the load.
        client.onReceivedSslError(pageView, new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        AlertDialog ssl = shownDialog();
        assertEquals(View.GONE, ssl.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());   // no way to go on
        ssl.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cancelled[0]);
        assertFalse(proceeded[0]);

        WebChromeClient chrome = shadowOf(pageView).getWebChromeClient();
        // Only the app's host over https gets the microphone; plain http or another host is
        // denied.
        assertEquals("granted", ask(chrome, "https://app.example.com"));
        assertEquals("denied", ask(chrome, "http://app.example.com"));
        assertEquals("denied", ask(chrome, "https://other.example.com"));

        // A global layout change on the root view is forwarded to the page.
        pageView.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(web.scripts.get(0).startsWith("AndroidHandler.OnGlobalLayoutChanged("));
    }

    @Test
    public void audioFileInputIsAnsweredAsThePagesChooser() {
        openPage();
        boolean[] answered = {false};
        shadowOf(pageView).getWebChromeClient().onShowFileChooser(pageView, v -> answered[0] = v == null,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[] {"audio/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("audio/*", started.intent.getType());
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);
    }
}
