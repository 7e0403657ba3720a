/*
 * Robolectric tests that launch MainActivity and drive its sign-in and reporting paths: through
 * the splash fragment's buttons, results passed in with receiveResult, and calls on the
 * AndWebViewJsInterface bridge. After each action the main looper is idled. The tests then check
 * what the app exposes: the bridge's profile JSON, view visibility, dialogs, toasts and ShadowLog
 * lines under the FirebaseAnalytics, FacebookSDK, AppsFlyer and Crashlytics tags. The helpers read
 * the activity field, so launch (or a controller as in the Google tests) must run first.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.billing.AndWebViewJsInterface;
import app.billing.RecordingPage;
import app.crashreport.CrashReporter;
import com.google.android.gms.auth.api.signin.internal.SignInHelper;
import com.google.android.gms.auth.api.signin.internal.SignInStore;

/** Sign-in (Facebook, Google), the Play services check, analytics, attribution and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * An hour in milliseconds, added to the current time for Facebook expiries; a negative value
     * such as -1000 gives a token that expired a second ago.
     */
    private static final long HOUR = 3_600_000L;
    private MainActivity activity;

    @Before
    public void device() {
        // The Facebook current token and MyApplication's profile string are static, so they are
        // reset here and each test sets its own starting state before launch.
        Start.prepareDevice();
        AccessToken.setCurrentAccessToken(null);
        MyApplication.setProfileString("", null);
    }

    private MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible; the idle afterwards runs the
        // work those steps posted, so asserts see the settled screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every main-looper task that is due now; tasks posted with a delay stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SplashFragment splash() {
        return activity.splashFragment;
    }

    private AndWebViewJsInterface bridge() {
        return new AndWebViewJsInterface(activity);
    }

    private static List<String> logs(String tag) {
        // Keeps only the message text, so tests compare whole lines such as "logEvent google_login
        // {}".
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private JSONObject profile() throws Exception {
        // The profile string is parsed as JSON, so this throws JSONException while it is still
        // empty (the login screen); call it only after a login.
        return new JSONObject(bridge().getProfileString());
    }

    private static AccessToken facebookToken(String token, String userId, long validFor) {
        // Expiry is the current time plus validFor milliseconds.
        return new AccessToken(token, userId, new Date(System.currentTimeMillis() + validFor));
    }

    /** Saves a Google sign-in made with the options this app requests. */
    private void saveGoogleAccount(String idToken, long validForSecs) {
        SignInStore store = SignInStore.getInstance(activity);
        store.options = splash().mGoogleApiClient.getClient(com.google.android.gms.auth.api.Auth.SIGN_IN_CLIENT_KEY).options;
        // Google expiry is in epoch seconds, unlike Facebook's milliseconds: now/1000 + 240 puts
        // it four minutes ahead.
        store.account = new GoogleSignInAccount(idToken, System.currentTimeMillis() / 1000 + validForSecs);
    }

    private void assertLoginScreen() {
        // The login screen means: splash visible, both buttons visible and no profile string.
        assertEquals(View.VISIBLE, splash().getView().getVisibility());
        assertEquals(View.VISIBLE, splash().facebookCustomButton.getVisibility());
        assertEquals(View.VISIBLE, splash().googleCustomButton.getVisibility());
        assertEquals("", MyApplication.getProfileString());
    }

    private void assertLoggedIn(String providerId, String accessToken) throws Exception {
        JSONObject profile = profile();
        assertEquals(providerId, profile.getString("providerId"));
        assertEquals(accessToken, profile.getString("accessToken"));
        // The provider must also be recorded in MyApplication, not only in the profile JSON.
        assertEquals(providerId, MyApplication.getLoginProvider());
        assertEquals(View.INVISIBLE, splash().getView().getVisibility());
        assertEquals(View.INVISIBLE, splash().facebookCustomButton.getVisibility());
    }

    private IntentForResult clickGoogle() {
        splash().googleCustomButton.performClick();
        // The click starts an activity for a result; returning it lets the caller answer it later
        // through receiveResult.
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        assertEquals(SignInHelper.ACTION_SIGN_IN, signIn.intent.getAction());
        return signIn;
    }

    private void answerGoogle(IntentForResult signIn, String idToken) {
        // The answer carries the ID token and an expiry one hour ahead, in seconds.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(SignInHelper.EXTRA_ID_TOKEN, idToken).putExtra(SignInHelper.EXTRA_EXPIRY, System.currentTimeMillis() / 1000 + 3600));
        idle();
    }

    private IntentForResult clickFacebook() {
        splash().facebookCustomButton.performClick();
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        // Arrays.asList equality is ordered, so the permissions must be exactly public_profile
        // then email.
        assertEquals(Arrays.asList("public_profile", "email"), login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        return login;
    }

    // The start: no token, no saved account -> the login screen with both buttons
    @Test
    public void freshStartShowsLoginScreenWithBothButtons() {
        launch();
        // Even with no token, the startup check logs a Facebook failure with msg=access_token_null
        // before the login screen is shown.
        assertTrue(logs("FirebaseAnalytics").contains("logEvent facebook_login_failed {msg=access_token_null}"));
        assertLoginScreen();
        assertEquals(View.INVISIBLE, activity.splashImageView.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // A stored Facebook token -> Graph "me" -> profile -> web view
    @Test
    public void storedFacebookTokenLogsInWithGraphProfile() throws Exception {
        AccessToken.setCurrentAccessToken(facebookToken("fb-token", "fb-user", HOUR));
        launch();
        assertLoggedIn("facebook.com", "fb-token");
        JSONObject profile = profile();
        assertEquals("fb-user", profile.getString("providerUid"));
        assertEquals("", profile.getString("gender"));
        assertEquals(activity.getString(R.string.facebook_app_id), profile.getString("facebook_app_id"));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent facebook_login_success {}"));
        // A successful login hands over to the loading fragment.
        assertEquals(View.VISIBLE, activity.loadingFragment.getView().getVisibility());
    }

    @Test
    public void expiredFacebookTokenFallsBackToLoginScreen() {
        AccessToken.setCurrentAccessToken(facebookToken("old-token", "fb-user", -1000));
        launch();
        assertLoginScreen();
        // The expired token is cleared, and no GraphRequest line may appear: the stale token is
        // never sent to Graph.
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(logs("FacebookSDK").stream().anyMatch(m -> m.startsWith("GraphRequest")));
    }

    @Test
    public void graphNetworkErrorOnStoredTokenShowsDialogWhoseOkFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the Graph "me" call fail as a network error rather than a
        // token error.
        shadowOf(cm).setActiveNetworkInfo(null);
        AccessToken.setCurrentAccessToken(facebookToken("fb-token", "fb-user", HOUR));
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.login_failed_facebook_network), shadowOf(dialog).getMessage().toString());
        // The dialog can't be dismissed with back; only its OK button, which finishes the
        // activity, leaves it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("", MyApplication.getProfileString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherGraphErrorFallsBackToLoginScreen() {
        // An empty token is rejected with an "Error validating" message; unlike the network case
        // this gives the login screen, not a dialog.
        AccessToken.setCurrentAccessToken(facebookToken("", "fb-user", HOUR));
        launch();
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(m -> m.startsWith("logEvent facebook_login_failed {msg=Error validating")));
        assertLoginScreen();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    // A saved Google account valid for more than 5 minutes signs in silently
    @Test
    public void savedGoogleAccountSignsInSilently() throws Exception {
        // The lifecycle is split so the account is saved after create but before start and the
        // later steps, which is when the test needs it to be present.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        saveGoogleAccount("g-token", 3600);
        controller.start().postCreate(null).resume().visible();
        idle();
        assertLoggedIn("google.com", "g-token");
        assertEquals("", profile().getString("gender"));
        // After a silent sign-in the flag stays set.
        assertTrue(splash().isProcessingLoginProfile);
    }

    @Test
    public void savedGoogleAccountExpiringWithinFiveMinutesShowsLoginScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // 240 seconds is under the five-minute (300 s) margin, so this account is treated as
        // expiring; the 3600 in the test above passes.
        saveGoogleAccount("g-token", 240);
        controller.start().postCreate(null).resume().visible();
        idle();
        assertLoginScreen();
        assertFalse(splash().isProcessingLoginProfile);
    }

    // The Facebook button's login screen and its three outcomes
    @Test
    public void facebookButtonLogsInWithTheLoginScreensToken() throws Exception {
        launch();
        IntentForResult login = clickFacebook();
        // Facebook's expiry extra is in milliseconds (now + HOUR), unlike the seconds used for
        // Google.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-new").putExtra(LoginManager.EXTRA_USER_ID, "fb-user2")
                .putExtra(LoginManager.EXTRA_EXPIRES, System.currentTimeMillis() + HOUR));
        idle();
        assertLoggedIn("facebook.com", "fb-new");
        assertEquals("fb-user2", profile().getString("providerUid"));
        // A successful login hides the Google button as well.
        assertEquals(View.INVISIBLE, splash().googleCustomButton.getVisibility());
    }

    @Test
    public void facebookLoginErrorShowsToastAndCancelChangesNothing() {
        launch();
        shadowOf(activity).receiveResult(clickFacebook().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
        idle();
        // The error extra is appended in brackets to the login_failed text.
        assertEquals(activity.getString(R.string.login_failed) + " (denied)", ShadowToast.getTextOfLatestToast());
        assertLoginScreen();
        shadowOf(activity).receiveResult(clickFacebook().intent, Activity.RESULT_CANCELED, null);
        idle();
        // A cancel with no data shows no toast, so the count stays at the one from the error.
        assertEquals(1, ShadowToast.shownToastCount());
        assertLoginScreen();
    }

    // The Google button's sign-in screen
    @Test
    public void googleButtonSignsInWithTheSignInScreensAccount() throws Exception {
        launch();
        IntentForResult signIn = clickGoogle();
        // The google_login event is logged at the click, before any result comes back.
        assertTrue(logs("FirebaseAnalytics").contains("logEvent google_login {}"));
        answerGoogle(signIn, "g-new");
        assertLoggedIn("google.com", "g-new");
    }

    @Test
    public void failedOrEmptyGoogleResultLeavesLoginScreen() {
        launch();
        // Both a cancelled status and a result with no data leave the login screen unchanged.
        shadowOf(activity).receiveResult(clickGoogle().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(SignInHelper.EXTRA_STATUS, Status.SIGN_IN_CANCELLED));
        idle();
        assertLoginScreen();
        shadowOf(activity).receiveResult(clickGoogle().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertLoginScreen();
    }

    // Log out and another login
    @Test
    public void logOutOfGoogleClearsUidSignsOutAndFinishes() {
        launch();
        bridge().setLoginUid("uid-1");
        answerGoogle(clickGoogle(), "g-new");
        // The account is saved after sign-in so that there is a stored account for log-out to
        // clear.
        saveGoogleAccount("g-new", 3600);
        bridge().logOut("google.com");
        idle();
        // fbuid is overwritten with "" rather than removed; a removed key would read as the null
        // default.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("fbuid", null));
        assertNull(SignInStore.getInstance(activity).account);
        assertFalse(splash().isProcessingLoginProfile);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logOutOfFacebookClearsTokenAndFinishes() {
        AccessToken.setCurrentAccessToken(facebookToken("fb-token", "fb-user", HOUR));
        launch();
        bridge().logOut("facebook.com");
        // Facebook log-out is checked without idling: clearing the token and finishing both happen
        // within the call.
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherLoginShowsSignInAgainAndLoadsAfresh() throws Exception {
        AccessToken.setCurrentAccessToken(facebookToken("fb-token", "fb-user", HOUR));
        launch();
        bridge().goAnotherLogin();
        idle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(View.VISIBLE, splash().getView().getVisibility());
        assertEquals(View.VISIBLE, splash().googleCustomButton.getVisibility());
        // goAnotherLogin starts the Google sign-in (request 9001) by itself, with no click; the
        // test cancels it and then logs in with Facebook.
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(clickFacebook().intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-other").putExtra(LoginManager.EXTRA_USER_ID, "fb-user3")
                .putExtra(LoginManager.EXTRA_EXPIRES, System.currentTimeMillis() + HOUR));
        idle();
        assertLoggedIn("facebook.com", "fb-other");
        assertEquals(View.VISIBLE, activity.loadingFragment.getView().getVisibility());
    }

    // Play services unavailable -> error dialog, its result or cancel finishes
    private void installOldPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Version code 1 makes the app's Play services check fail, so it shows its error dialog
        // instead of the login check.
        gms.setLongVersionCode(1);
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    @Test
    public void playServicesErrorDialogResultFinishes() {
        installOldPlayServices();
        launch();
        // While Play services are failing, the Facebook token check does not run.
        assertFalse(logs("FirebaseAnalytics").stream().anyMatch(m -> m.contains("facebook_login_failed")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult update = shadowOf(activity).getNextStartedActivityForResult();
        // The dialog's button starts an activity for result 1011; the activity stays until that
        // result comes back.
        assertEquals(1011, update.requestCode);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(update.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result finishes the activity at once, without idling.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingPlayServicesDialogFinishes() {
        installOldPlayServices();
        launch();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
    }

    // Analytics, attribution and crash reports
    @Test
    public void firebaseEventsAndUserPropertiesReachAnalytics() {
        launch();
        bridge().firebaseAnalyticsSendEvent("room_enter", "{\"room\":\"r1\",\"seats\":8}");
        // Invalid JSON still sends the event, with empty parameters.
        bridge().firebaseAnalyticsSendEvent("room_leave", "{bad json");
        bridge().firebaseAnalyticsSetUserProperty("level", "7");
        List<String> logs = logs("FirebaseAnalytics");
        // Parameters keep their JSON types: seats is the number 8.
        assertTrue(logs.contains("logEvent room_enter {room=r1, seats=8}"));
        assertTrue(logs.contains("logEvent room_leave {}"));
        assertTrue(logs.contains("setUserProperty level=7"));
    }

    @Test
    public void setLoginUidSavesUidSetsUserIdAndReleasesLaunchReport() {
        launch();
        // AppsFlyer's launch report waits for a customer user id; setLoginUid below supplies it
        // and releases the report.
        assertTrue(logs("AppsFlyer").contains("launch held until a customer user id is set"));
        bridge().setLoginUid("uid-42");
        idle();
        assertEquals("uid-42", PreferenceManager.getDefaultSharedPreferences(activity).getString("fbuid", null));
        assertTrue(logs("FirebaseAnalytics").contains("setUserId uid-42"));
        assertTrue(logs("AppsFlyer").contains("launch sent key=YOUR_APPSFLYER_DEV_KEY customerUserId=uid-42"));
    }

    @Test
    public void facebookLoggerAndAppsFlyerEventsAreSent() {
        launch();
        bridge().facebookLoggerPurchaseEvent(1.99, "USD");
        bridge().facebookLoggerCompletedRegistrationEvent("google");
        bridge().facebookLoggerAchievedLevelEvent("3");
        bridge().afTrackEvent("af_level", "{\"level\":\"3\"}");
        String pkg = activity.getPackageName();
        List<String> logs = logs("FacebookSDK");
        // A purchase logs package, amount, currency and a null parameter bundle.
        assertTrue(logs.contains("logPurchase " + pkg + " 1.99 USD null"));
        assertTrue(logs.contains("logEvent " + pkg + " fb_mobile_complete_registration Bundle[{fb_registration_method=google}]"));
        assertTrue(logs.contains("logEvent " + pkg + " fb_mobile_level_achieved Bundle[{fb_level=3}]"));
        assertTrue(logs("AppsFlyer").contains("trackEvent af_level {level=3}"));
    }

    @Test
    public void fbIidTokenIsAnsweredToThePage() {
        launch();
        RecordingPage page = new RecordingPage(activity);
        // The recording page takes the place of the web view, so every script the bridge evaluates
        // lands in page.scripts.
        activity.mWebView = page;
        List<String> scripts = page.scripts;
        AndWebViewJsInterface bridge = bridge();
        bridge.runFirstScript();
        idle();
        // The scripts from runFirstScript are discarded, so only the token answer is counted.
        scripts.clear();
        bridge.getFBIIDToken();
        idle();
        assertEquals(1, scripts.size());
        // Exactly one callback, whose quoted argument has two non-empty parts joined by a colon.
        assertTrue(scripts.get(0), scripts.get(0).matches("AndroidHandler\\.OnReceiveFBIIDToken\\(\"[^\"]+:[^\"]+\"\\)"));
    }

    @Test
    public void attributionDataBecomesAnalyticsEvents() {
        launch();
        Map<String, Object> conversion = new HashMap<>();
        conversion.put("media_source", "ads");
        // A null value is dropped: the event carries only media_source=ads.
        conversion.put("campaign", null);
        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(conversion);
        Map<String, String> attribution = new HashMap<>();
        attribution.put("link", "https://x/y");
        AppsFlyerLib.getInstance().conversionListener.onAppOpenAttribution(attribution);
        List<String> logs = logs("FirebaseAnalytics");
        assertTrue(logs.contains("logEvent af_install_conversion {media_source=ads}"));
        assertTrue(logs.contains("logEvent af_app_open_attribution {link=https://x/y}"));
    }

    @Test
    public void crashReporterReachesCrashlyticsAfterInit() {
        launch();
        assertTrue(CrashReporter.initialized);
        CrashReporter.log("hello crash log");
        CrashReporter.recordException(new IllegalStateException("boom"));
        CrashReporter.setCustomKey("room", "r1");
        List<String> logs = logs("Crashlytics");
        // The log line's middle part varies, so it is matched only by its "log " prefix and
        // message suffix.
        assertNotNull(logs.stream().filter(m -> m.startsWith("log ") && m.endsWith(" hello crash log")).findFirst().orElse(null));
        assertTrue(logs.contains("recordException java.lang.IllegalStateException: boom"));
        assertTrue(logs.contains("setCustomKey room=r1"));
    }
}
