/*
 * Runs the app's login splash screen. It tries a stored Facebook token first, falls back to a
 * Google silent sign-in, and reveals the sign-in buttons when the silent attempt fails.
 * onCreateView wires the buttons and the Google API client, checks Play Services and starts a
 * version check, and onResume then calls goLogin once Play Services reports success. A provider
 * that yields a profile turns it into a JSON string, and startWebView hands that to MyApplication
 * before loading the server page in MainActivity's web view. Flags shared between lifecycle
 * callbacks and SDK callbacks decide which step may run next and keep steps from running twice.
 */
package com.peldevan;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.SignInHelper;
import com.google.android.gms.auth.api.signin.internal.SignInStore;
import com.google.android.gms.auth.api.signin.internal.SilentSignInCall;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ImmediatePendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiMethodImpl;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.LifecycleActivity;
import com.google.android.gms.common.api.internal.OptionalPendingResultImpl;
import com.google.android.gms.common.internal.Preconditions;

import app.crashreport.CrashReporter;
import app.crashreport.TlsSocketFactory;
import app.billing.GoogleLoginClickListener;
import app.billing.FacebookLoginClickListener;
import app.billing.LoginCallback;
import app.billing.NotificationChannels;
import app.billing.SplashCancelListener;
import app.billing.SplashClickListener;
import app.billing.VersionCheckThread;


import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Result of checkGooglePlayService. It is -1 until the check runs, and onResume starts the
     * login only for 0 (ConnectionResult.SUCCESS). Being static, it is shared by every instance of
     * the fragment.
     */
    public static int playServicesStatus = -1;
    public MainActivity mainActivity = null;
    public LoginButton facebookLoginButton;
    public Button facebookCustomButton;
    public Button googleCustomButton;
    public boolean resumed = false;
    /**
     * Guard for goLogin: once it is true, later resumes do not repeat the Facebook check.
     */
    public boolean isLoginChecked = false;
    /**
     * Time of the first onResume in epoch milliseconds. The zero check in onResume keeps later
     * resumes from resetting it.
     */
    public long startTime = 0;
    public CallbackManager callbackManager;
    public boolean facebookSdkInitialized = false;
    public SignInButton googleSignInButton;
    /**
     * silentSignIn does nothing until all three of these flags line up. fallbackToGoogle is set
     * when the Facebook path gives up, and googleConnected is set when the API client connects.
     * silentSignInStarted keeps the silent attempt to at most one run.
     */
    public boolean fallbackToGoogle = false;
    public boolean googleConnected = false;
    public boolean silentSignInStarted = false;
    public boolean isProcessingLoginProfile = false;
    /**
     * When this is true, startWebView swaps this fragment for the loading fragment and then clears
     * the flag.
     */
    public boolean requiredLoadingFragment = true;
    /**
     * Stays null if no activity was attached when initLoginComponents ran. googleSignIn and
     * silentSignIn both read from it.
     */
    public GoogleApiClient mGoogleApiClient;

    /**
     * The inflated layout. onDestroyView clears it, so late SDK callbacks log a message instead of
     * changing a view that is gone.
     */
    public View mView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("[BRBR] SplashFragment", "onCreate");

        // The hosting activity must be a MainActivity, or this cast throws ClassCastException. It
        // is cached for the SDK callbacks that run later.
        mainActivity = (MainActivity) getActivity();
        // Created before onCreateView, so that initLoginComponents can register the Facebook login
        // callback on it and onActivityResult can forward Facebook results to it.
        callbackManager = CallbackManager.Factory.create();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("[BRBR] SplashFragment", "onCreateView");

        final View view = inflater.inflate(R.layout.activity_splash, container, false);
        mView = view;

        initLoginComponents(view);

        // Sets playServicesStatus before the first onResume, and onResume goes on to login only
        // when the status is 0.
        checkGooglePlayService();

        versionCheck();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }

    private void initLoginComponents(final View view) {
        Log.d("[BRBR] SplashFragment", "initLoginComponents");
        // Initialize Facebook SDK
        LoginManager facebookLoginManager = null;
        // getInstance can throw while the Facebook SDK is not initialized. In that case the SDK is
        // initialized and the lookup is tried once more. If that also fails, the manager stays
        // null, control lands in the catch below, and facebookCustomButton is left null.
        try {
            facebookLoginManager = LoginManager.getInstance();
        } catch (Throwable t) {
            initFacebookSdk();
            try {
                facebookLoginManager = LoginManager.getInstance();
            } catch (Throwable t2) {
                t2.printStackTrace();
                CrashReporter.recordException(t2);
            }
        }
        try {
            // LoginCallback receives the Facebook results that onActivityResult forwards through
            // callbackManager.
            facebookLoginManager.registerCallback(callbackManager, new LoginCallback(this));

            facebookCustomButton = (Button) view.findViewById(R.id.facebook_login_custom_button);
            // Before Android M the logo is placed by hand. Its bounds start at the left-margin
            // dimension and span the icon width and height, and the button's right padding comes
            // from its own dimension.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                int fbButtonIconWidth = (int) (mainActivity.getResources().getDimension(R.dimen.facebook_login_button_icon_width));
                int fbButtonIconHeight = (int) (mainActivity.getResources().getDimension(R.dimen.facebook_login_button_icon_height));
                int fbButtonIconLeftMargin = (int) (mainActivity.getResources().getDimension(R.dimen.facebook_login_button_icon_left));
                int fbButtonIconPaddingMargin = (int) (mainActivity.getResources().getDimension(R.dimen.facebook_login_button_icon_padding));

                int fbButtonRightPadding = (int) (mainActivity.getResources().getDimension(R.dimen.facebook_login_button_right_padding));

                Drawable fbIcon = mainActivity.getResources().getDrawable(R.drawable.facebook_logo);
                fbIcon.setBounds(
                        fbButtonIconLeftMargin,
                        0,
                        fbButtonIconLeftMargin + fbButtonIconWidth,
                        fbButtonIconHeight);

                facebookCustomButton.setCompoundDrawables(fbIcon, null, null, null);
                // The text starts half an icon width plus the padding dimension after the
                // drawable. For example, a 24 px icon with 8 px padding gives 12 + 8 = 20 px.
                facebookCustomButton.setCompoundDrawablePadding(fbButtonIconWidth / 2 + fbButtonIconPaddingMargin);
                facebookCustomButton.setPadding(0, 0, fbButtonRightPadding, 0);
            }

            facebookCustomButton.setOnClickListener(new FacebookLoginClickListener(SplashFragment.this));

        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
            // A null custom button makes ButtonVisibilityTask use facebookLoginButton instead.
            facebookCustomButton = null;
        }

        try {
            // Initialize Google SignIn API
            GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            optionsBuilder.scopes.add(GoogleSignInOptions.SCOPE_EMAIL);
            optionsBuilder.requestId();
            String serverClientId = getString(R.string.server_client_id);
            optionsBuilder.idTokenRequested = true;
            // The server client id must be non-empty, and a builder that already holds a different
            // id is rejected. Either check throws, which ends in the outer catch that finishes the
            // activity.
            Preconditions.checkNotEmpty(serverClientId);
            String previousServerClientId = optionsBuilder.serverClientId;
            Preconditions.checkArgument(previousServerClientId == null || previousServerClientId.equals(serverClientId), "two different server client ids provided");
            optionsBuilder.serverClientId = serverClientId;
            optionsBuilder.scopes.add(GoogleSignInOptions.SCOPE_PROFILE);
            GoogleSignInOptions gso = optionsBuilder.build();
            // Without an attached activity no client is built, and mGoogleApiClient keeps its
            // earlier value.
            if (getActivity() != null) {
                GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(getActivity());
                MainActivity mainActivity = this.mainActivity;
                LifecycleActivity lifecycleActivity = new LifecycleActivity(mainActivity);
                Preconditions.checkArgument(true, "clientId must be non-negative");
                clientBuilder.clientId = 0;
                // This fragment receives the connection callbacks, so onConnected() can start the silent
                // sign-in.
                clientBuilder.unresolvedConnectionFailedListener = this;
                clientBuilder.lifecycleActivity = lifecycleActivity;
                Api signInApi = Auth.GOOGLE_SIGN_IN_API;
                Preconditions.checkNotNull(signInApi, "Api must not be null");
                Preconditions.checkNotNull(gso, "Null options are not permitted for this Api");
                // The sign-in API is registered with its options. The scopes it implies for those
                // options are added to both the implied and the requested scope sets.
                clientBuilder.apis.put(signInApi, gso);
                List impliedScopes = signInApi.clientBuilder.getImpliedScopes(gso);
                clientBuilder.impliedScopes.addAll(impliedScopes);
                clientBuilder.scopes.addAll(impliedScopes);
                Preconditions.checkNotNull(this, "Listener must not be null");
                clientBuilder.connectionFailedListeners.add(this);
                Preconditions.checkNotNull(this, "Listener must not be null");
                clientBuilder.connectionCallbacks.add(this);
                this.mGoogleApiClient = clientBuilder.build();
            }
            // If the custom Google button cannot be set up, the stock SignInButton is used
            // instead. Its first TextView child gets the app's label, and its clicks go to
            // SplashClickListener.
            try {
                googleCustomButton = (Button) view.findViewById(R.id.google_login_custom_button);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    int gButtonIconWidth = (int) (mainActivity.getResources().getDimension(R.dimen.google_login_button_icon_width));
                    int gButtonIconHeight = (int) (mainActivity.getResources().getDimension(R.dimen.google_login_button_icon_height));
                    int gButtonIconLeftMargin = (int) (mainActivity.getResources().getDimension(R.dimen.google_login_button_icon_left));
                    int gButtonIconPaddingMargin = (int) (mainActivity.getResources().getDimension(R.dimen.google_login_button_icon_padding));

                    int gButtonRightPadding = (int) (mainActivity.getResources().getDimension(R.dimen.google_login_button_right_padding));

                    Drawable gIcon = mainActivity.getResources().getDrawable(R.drawable.google_logo);
                    gIcon.setBounds(
                            gButtonIconLeftMargin,
                            0,
                            gButtonIconLeftMargin + gButtonIconWidth,
                            gButtonIconHeight);

                    googleCustomButton.setCompoundDrawables(gIcon, null, null, null);
                    googleCustomButton.setCompoundDrawablePadding(gButtonIconWidth / 2 + gButtonIconPaddingMargin);
                    googleCustomButton.setPadding(0, 0, gButtonRightPadding, 0);
                }

                googleCustomButton.setOnClickListener(new GoogleLoginClickListener(SplashFragment.this));

            } catch (Exception e) {
                e.printStackTrace();
                // A null custom button makes ButtonVisibilityTask target googleSignInButton.
                googleCustomButton = null;

                googleSignInButton = (SignInButton) view.findViewById(R.id.google_signin_button);

                for (int i = 0; i < googleSignInButton.getChildCount(); ++i) {
                    View v2 = googleSignInButton.getChildAt(i);

                    if (v2 instanceof TextView) {
                        TextView tv = (TextView) v2;
                        tv.setText(R.string.google_signin_button_text);
                        break;
                    }
                }

                googleSignInButton.setOnClickListener(new SplashClickListener(SplashFragment.this));
            }

        } catch (Exception e) {
            // Any failure while building the Google sign-in, including the fallback button setup,
            // is recorded and closes the activity.
            CrashReporter.recordException(e);
            e.printStackTrace();
            mainActivity.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("[BRBR] SplashFragment", "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("[BRBR] SplashFragment", "onResume()");
        if (startTime == 0) {
            startTime = new Date().getTime();
            Log.d("[BRBR] SplashFragment", "set startTime: " + startTime);
        }
        resumed = true;
        // goLogin's own guard keeps repeated resumes from starting the login twice.
        if (resumed && playServicesStatus == 0) {
            goLogin();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("[BRBR] SplashFragment", "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("[BRBR] SplashFragment", "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("[BRBR] SplashFragment", "onDestroy()");
    }

    /**
     * Runs only once per fragment, because the flag is set under the lock before anything else and
     * a second caller returns at once. A stored, unexpired Facebook token leads to an asynchronous
     * profile request. Otherwise the token is cleared and the Google path is armed. silentSignIn
     * proceeds only if the API client has already connected; if it has not, onConnected starts it
     * later.
     */
    private void goLogin() {
        synchronized (this) {
            Log.d("[BRBR] SplashFragment", "goLogin() : isLoginChecked = " + isLoginChecked);
            if (isLoginChecked) {
                return;
            }
            isLoginChecked = true;
            if (!sendFacebookData(null)) {
                Log.d("[BRBR] SplashFragment", "goLogin() : sendFacebookData() is false");
                // no usable Facebook token: clear it and fall back to Google
                AccessToken.setCurrentAccessToken(null);
                fallbackToGoogle = true;
                silentSignIn();
            }
        }
    }

    /**
     * Does nothing once it has succeeded. A missing context or a throwing sdkInitialize leaves the
     * flag false, so a later call tries again.
     */
    public synchronized void initFacebookSdk() {
        if (facebookSdkInitialized) {
            return;
        }
        // Context sources are tried in turn: the application, then the activity stored on
        // MyApplication, then MainActivity.mInstance.
        Context ctx = MyApplication.getContext();
        if (ctx == null) {
            ctx = MyApplication.mainActivity;
            if (ctx == null) {
                ctx = MainActivity.mInstance;
            }
            if (ctx == null) {
                return;
            }
        }

        try {
            FacebookSdk.sdkInitialize(ctx);
        } catch (Throwable t) {
            t.printStackTrace();
            CrashReporter.recordException(t);
            return;
        }

        facebookSdkInitialized = true;
    }

    /**
     * Returns true once a profile request has been sent, and false when there is no token or it
     * has expired. The request's outcome arrives later in onCompleted. A null argument means the
     * stored current token is checked, and only in that case can a network error end in a blocking
     * dialog instead of the Google fallback.
     */
    public final boolean sendFacebookData(AccessToken token) {
        Log.d("[BRBR] SplashFragment", "sendFacebookData() accessToken is " + token);
        final AccessToken accessToken;
        final boolean checkedCurrentToken;
        if (token == null) {
            try {
                // Reading the current token can throw before the SDK is initialized, so the SDK is
                // initialized and the token read again. A second failure is not caught here and
                // reaches the caller.
                token = AccessToken.getCurrentAccessToken();
            } catch (Throwable t) {
                initFacebookSdk();
                token = AccessToken.getCurrentAccessToken();
            }
            checkedCurrentToken = true;
        } else {
            checkedCurrentToken = false;
        }
        accessToken = token;

        if (accessToken == null) {
            Log.d("[BRBR] SplashFragment", "sendFacebookData() accessToken is null");

            Bundle bundle = new Bundle();
            bundle.putString("msg", "access_token_null");
            if (mainActivity.analytics != null) {
                mainActivity.analytics.logEvent("facebook_login_failed", bundle);
            }

            return false;
        }

        if (accessToken.isExpired()) {
            Log.d("[BRBR] SplashFragment", "sendFirebaseAnalytics(). accessToken is expired");
            CrashReporter.recordException(new RuntimeException("accessToken.isExpired()"));
            return false;
        }

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A Graph error is logged to analytics, then either closes the app or
                        // falls back to Google.
                        final FacebookRequestError err = response.getError();
                        Log.d("[BRBR] SplashFragment", "facebook onCompleted() err: " + err);
                        if (err != null) {
                            Log.d("[BRBR] SplashFragment", "error code: " + err.getErrorCode()
                                    + ", msg: " + err.getErrorMessage());

                            Bundle bundle = new Bundle();
                            bundle.putString("msg", err.getErrorMessage());
                            if (mainActivity.analytics != null) {
                                mainActivity.analytics.logEvent("facebook_login_failed", bundle);
                            }

                            // Error code -1 on the stored token ends in a non-cancelable dialog
                            // whose OK button finishes the activity, and the method returns
                            // without trying Google. The dialog is not shown if the activity is
                            // already finishing.
                            if (err.getErrorCode() == -1 && checkedCurrentToken) {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                                    builder.setMessage(getString(R.string.login_failed_facebook_network));
                                    builder.setCancelable(false);

                                    builder.setPositiveButton(
                                            "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    CrashReporter.recordException(new RuntimeException(err.getErrorMessage()));
                                                    mainActivity.finish();
                                                }
                                            });

                                    if (!mainActivity.isFinishing()) {
                                        builder.create().show();
                                    }
                                    return;
                                } catch (final IllegalStateException e) {
                                    if (mainActivity != null) {
                                        mainActivity.finish();
                                    }
                                } catch (Exception e) {
                                    CrashReporter.recordException(e);
                                    e.printStackTrace();
                                    if (mainActivity != null) {
                                        mainActivity.finish();
                                    }
                                    return;
                                }
                            }

                            fallbackToGoogle = true;
                            silentSignIn();
                        } else {
                            try {
                                // Each field is copied with an empty-string default when it is
                                // absent. Only gender and id are asked for in the fields parameter
                                // below, so the business fields stay empty unless the response
                                // includes them anyway.
                                JSONObject dataObject = response.getJSONObject();
                                String genderString = dataObject.has("gender") ? dataObject.getString("gender") : "";
                                String tokenForBusiness = dataObject.has("token_for_business") ? dataObject.getString("token_for_business") : "";
                                String idsForBusiness = dataObject.has("ids_for_business") ? dataObject.getString("ids_for_business") : "";
                                String userIDString = dataObject.has("id") ? dataObject.getString("id") : "";
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("gender", genderString);
                                jsonObject.put("providerId", "facebook.com");
                                jsonObject.put("accessToken", accessToken.getToken().toString());
                                jsonObject.put("providerUid", userIDString);
                                jsonObject.put("accessToken", accessToken.getToken().toString());
                                jsonObject.put("token_for_business", tokenForBusiness);
                                jsonObject.put("ids_for_business", idsForBusiness);
                                jsonObject.put("facebook_app_id", getString(R.string.facebook_app_id));
                                Log.d("[BRBR] SplashFragment", "Facebook Profile JSON created");

                                if (mainActivity.analytics != null) {
                                    mainActivity.analytics.logEvent("facebook_login_success", null);
                                }
                                // The Facebook path leaves requiredLoadingFragment as it is, so it
                                // gets the loading fragment when the flag is still true, as it is
                                // on first use.
                                startWebView(jsonObject.toString(), "facebook.com");
                            } catch (JSONException e) {
                                CrashReporter.recordException(e);
                                Log.d("[BRBR] SplashFragment", "JSONException");
                                fallbackToGoogle = true;
                                silentSignIn();
                            } catch (final IllegalStateException e) {
                                CrashReporter.log("IllegalStateException when GraphRequest onCompleted : " + e.getMessage());
                                if (mainActivity != null) {
                                    fallbackToGoogle = true;
                                    silentSignIn();
                                } else {
                                    Log.d("[BRBR] SplashFragment", "IllegalStateException when GraphRequest onCompleted ");
                                }
                            }
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "gender,id");
        request.setParameters(parameters);
        // executeAsync returns at once, so the true returned below means the request was sent, not
        // that it succeeded.
        request.executeAsync();

        return true;
    }

    /**
     * Starts the interactive Google sign-in. Request code 9001 is how onActivityResult recognizes
     * the answer. mGoogleApiClient must have been built, because the intent is made from the
     * client's context and sign-in options.
     */
    public void googleSignIn() {
        Log.d("[BRBR] SplashFragment", "googleSignIn");
        CrashReporter.log("googleSignIn");

        GoogleSignInApi signInApi = Auth.GoogleSignInApi;
        GoogleApiClient googleApiClient = this.mGoogleApiClient;
        if (signInApi == null) {
            throw null;
        }

        final Intent signInIntent = SignInHelper.getSignInIntent(googleApiClient.getContext(), googleApiClient.getClient(Auth.SIGN_IN_CLIENT_KEY).options);
        CrashReporter.log("googleSignIn : Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient) done.");

        startActivityForResult(signInIntent, 9001);
        CrashReporter.log("googleSignIn : startActivityForResult() done.");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("[BRBR] SplashFragment", "onActivityResult() requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

        // 1011 is the request code that checkGooglePlayService gives the Play Services error
        // dialog. Any result for it closes the app.
        if (requestCode == 1011) {
            CrashReporter.recordException(new RuntimeException("SplashFragment.onActivityResult()"));
            mainActivity.finish();
            return;
        }

        if (requestCode == 9001) {
            //gooleSignIn result
            if (data == null) {
                Log.e("[BRBR] SplashFragment", "onActivityResult() data is null");
                return;
            }

            if (Auth.GoogleSignInApi == null) {
                throw null;
            }
            // The parsed result goes through the interactive (non-silent) branch, so a failure
            // leaves the screen as it is.
            GoogleSignInResult signInResult = SignInHelper.getSignInResultFromIntent(data);
            handleGoogleSignInResult(signInResult, false);
        } else {
            //facebook result
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Shared by interactive and silent sign-in. On success with an account, it hides the buttons
     * and sends the ID token to startWebView as the profile JSON, with the loading fragment
     * required. A failure has an effect only in silent mode, where it shows the sign-in buttons
     * and this fragment's view and hides the logo. An interactive failure changes nothing.
     */
    public final void handleGoogleSignInResult(GoogleSignInResult result, boolean isSilentMode) {
        if (result == null) {
            Log.e("[BRBR] SplashFragment", "handleGoogleSignInResult: result is null");
            return;
        }

        Log.d("[BRBR] SplashFragment", "handleGoogleSignInResult: " + result.status.isSuccess() + ", status: " + result.status + ", isSlientMode: " + isSilentMode);
        if (result.status.isSuccess()) {
            GoogleSignInAccount acct = result.signInAccount;
            // A success without an account returns without any UI change.
            if (acct == null) {
                return;
            }

            final String token = acct.idToken;

            setButtonsVisibility(View.INVISIBLE);

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("gender", "");
                jsonObject.put("providerId", "google.com");
                jsonObject.put("accessToken", token);
            } catch (JSONException e) {
                CrashReporter.recordException(e);
                e.printStackTrace();
                return;
            }
            Log.d("[BRBR] SplashFragment", "Google Profile JSON created");

            isProcessingLoginProfile = true;
            // Forces the loading-fragment swap in startWebView even if an earlier call has already
            // cleared the flag.
            requiredLoadingFragment = true;

            hideLogoSplash();
            startWebView(jsonObject.toString(),"google.com");
        } else {
            Log.d("[BRBR] SplashFragment", "Google auth failed. isSilentMode(" + isSilentMode + ")");
            if (isSilentMode) {
                requiredLoadingFragment = true;
                setButtonsVisibility(View.VISIBLE);
                if (mView == null) {
                    Log.d("[BRBR] SplashFragment", "Failed showSignIn(). Because: mView is null");
                } else {
                    // startWebView may have hidden this view earlier, so it is shown again here.
                    mView.setVisibility(View.VISIBLE);
                }
                hideLogoSplash();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("[BRBR] SplashFragment", "onConnected() bundle:" + bundle);

        // Readiness is recorded first so that silentSignIn's check can pass. If Facebook has not
        // given up yet, this call does nothing, and goLogin's fallback starts the sign-in later.
        googleConnected = true;
        silentSignIn();
    }

    /**
     * Acts only when the client is connected, the Facebook path has given up and no silent attempt
     * has run yet, so whichever of onConnected or the Facebook fallback comes second triggers it.
     * An eligible saved sign-in is reused. Otherwise a silent sign-in call is sent through the
     * client. Either way the result reaches handleGoogleSignInResult in silent mode.
     */
    public final void silentSignIn() {
        if (googleConnected && !silentSignInStarted && fallbackToGoogle) {
            silentSignInStarted = true;
            GoogleSignInApi signInApi = Auth.GoogleSignInApi;
            GoogleApiClient googleApiClient = this.mGoogleApiClient;
            GoogleSignInResult savedSignInResult = null;
            if (signInApi == null) {
                throw null;
            }
            Context context = googleApiClient.getContext();
            GoogleSignInOptions googleSignInOptions = googleApiClient.getClient(Auth.SIGN_IN_CLIENT_KEY).options;
            SignInHelper.logger.log("silentSignIn()");
            SignInHelper.logger.log("getEligibleSavedSignInResult()");
            Preconditions.checkNotNull(googleSignInOptions);
            SignInStore optionsStore = SignInStore.getInstance(context);
            GoogleSignInOptions savedOptions;
            synchronized (optionsStore) {
                savedOptions = optionsStore.options;
            }
            // A saved sign-in is reused only if it matches the requested account, server client id and scopes
            if (savedOptions != null) {
                Account savedAccount = savedOptions.account;
                Account requestedAccount = googleSignInOptions.account;
                // Two null accounts count as a match. The scope check compares sets, so order and
                // duplicates do not matter.
                if ((savedAccount == null ? requestedAccount == null : savedAccount.equals(requestedAccount))
                        && !googleSignInOptions.forceCodeForRefreshToken
                        && (!googleSignInOptions.idTokenRequested || savedOptions.idTokenRequested && googleSignInOptions.serverClientId.equals(savedOptions.serverClientId))
                        && new HashSet<>(savedOptions.getScopes()).containsAll(new HashSet<>(googleSignInOptions.getScopes()))) {
                    SignInStore accountStore = SignInStore.getInstance(context);
                    GoogleSignInAccount savedSignInAccount;
                    synchronized (accountStore) {
                        savedSignInAccount = accountStore.account;
                    }
                    // the saved token must stay valid for more than five minutes
                    if (savedSignInAccount != null && System.currentTimeMillis() / 1000L < savedSignInAccount.expirationTimeSecs - 300L) {
                        savedSignInResult = new GoogleSignInResult(savedSignInAccount, Status.RESULT_SUCCESS);
                    }
                }
            }
            OptionalPendingResultImpl pendingResult;
            if (savedSignInResult != null) {
                SignInHelper.logger.log("Eligible saved sign in result found");
                Preconditions.checkNotNull(savedSignInResult, "Result must not be null");
                // Wrapping the saved result in a pending result that already holds it lets both
                // branches be handled the same way below.
                BasePendingResult immediateResult = new ImmediatePendingResult<>(googleApiClient);
                immediateResult.setResult(savedSignInResult);
                pendingResult = new OptionalPendingResultImpl<>(immediateResult);
            } else {
                SignInHelper.logger.log("trySilentSignIn()");
                ApiMethodImpl silentSignInCall = googleApiClient.execute(new SilentSignInCall(googleApiClient, context, googleSignInOptions));
                pendingResult = new OptionalPendingResultImpl<>(silentSignInCall);
            }
            Log.d("[BRBR] SplashFragment", "googleSignInSlient() isDone: " + pendingResult.isDone() + ", isCanceled(): " + pendingResult.isCanceled());
            // A result that is already available is handled at once with a zero-length wait.
            // Otherwise the callback handles it when the silent call finishes.
            if (pendingResult.isDone()) {
                if (!pendingResult.isDone()) {
                    throw new IllegalStateException("Result is not available. Check that isDone() returns true before calling get().");
                }
                handleGoogleSignInResult((GoogleSignInResult) pendingResult.await(0L, TimeUnit.MILLISECONDS), true);
            } else {
                pendingResult.pendingResult.setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result callbackResult) {
                        GoogleSignInResult result = (GoogleSignInResult) callbackResult;
                        Log.d("[BRBR] SplashFragment", "checkGoogleSignin onResult()");
                        handleGoogleSignInResult(result, true);
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("[BRBR] SplashFragment", "onConnectionSuspended() i:" + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("[BRBR] SplashFragment", "onConnectionFailed() result:" + result);
    }

    /**
     * Hides MainActivity's splash image only while it is visible. The hide is posted to the
     * image's message queue with a delay of 0, so it runs after the current UI work instead of at
     * once. Failures are recorded, not rethrown.
     */
    public final void hideLogoSplash() {
        Log.d("[BRBR] SplashFragment", "hideLogoSplash() called");
        int delay = 0;
        try {
            if (mainActivity.splashImageView.getVisibility() == View.VISIBLE) {
                final View view = getView();
                if (view != null) {
                    view.getVisibility();
                }

                mainActivity.splashImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.splashImageView.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            CrashReporter.recordException(e);
                            e.printStackTrace();
                        }
                    }
                }, delay);

                Log.d("[BRBR] SplashFragment", "hideLogoSplash() success - delay:" + delay);
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the profile on MyApplication. It then sets up MainActivity's web view, selects the
     * default tab, starts the load checker and loads the server address. Missing permissions only
     * set beRequiredPermissions here. When requiredLoadingFragment is true, it shows the loading
     * fragment, starts its video and hides this fragment, then clears the flag so later calls only
     * hide the logo.
     */
    public final void startWebView(String profileData, String providerId) {
        Log.d("[BRBR] SplashFragment", "startWebView: " + providerId);
        CrashReporter.log("startWebView : " + providerId + " || requiredLoadingFragment : " + requiredLoadingFragment);
        MyApplication.setProfileString(profileData, providerId);

        MainActivity activity = mainActivity;
        if (!activity.mPermissionHelper.checkPermissions(activity)) {
            Log.d("[BRBR] MainActivity", "Be required Permissions.");
            activity.beRequiredPermissions = true;
        }

        Log.d("[BRBR] MainActivity", "startWeb() url: " + MainActivity.serverAddr + ", startTabId:" + activity.mDefaultTab + ", beRequiredPermissions:" + activity.beRequiredPermissions);

        activity.mWebView.setUp();

        activity.setTab(activity.mDefaultTab);
        final String urlToWebview = MainActivity.serverAddr;

        activity.mWebLoadChecker.start();
        NotificationChannels channels = NotificationChannels.getInstance();
        if (channels == null) {
            throw null;
        }
        activity.mWebView.loadUrl(urlToWebview, null);
        Log.d("[BRBR] MainActivity", "webview load, url:" + urlToWebview);

        if (requiredLoadingFragment) {
            try {
                hideLogoSplash();

                View view = activity.loadingFragment.getView();
                if (view != null) {
                    Log.d("[BRBR] LoadingFragment", "show() not null.");

                    view.setVisibility(View.VISIBLE);
                }
                Log.d("[BRBR] LoadingFragment", "show() called.");
                activity.loadingFragment.playVideo();
            } catch (Exception e2) {
                e2.printStackTrace();
                CrashReporter.recordException(e2);
            }

            // hide sign in fragment
            if (mView == null) {
                Log.d("[BRBR] SplashFragment", "Failed hideSignIn(). Because: mView is null");
            } else {
                mView.setVisibility(View.INVISIBLE);
            }
            requiredLoadingFragment = false;
        } else {
            CrashReporter.log("startWebView() of requiredLoadingFragment==false");
            hideLogoSplash();
        }
    }

    /**
     * runOnUiThread runs the task at once when called on the UI thread and posts it otherwise, so
     * SDK callbacks on any thread can change the buttons.
     */
    public final void setButtonsVisibility(final int visibility) {
        mainActivity.runOnUiThread(new ButtonVisibilityTask(this, visibility));
    }

    /**
     * Fetches a URL's body as text with a 5000 ms timeout, reading 2000 characters at a time. It
     * returns an empty string when the connection fails, when the status is not HTTP 200
     * (openHttpConnection then returns null), or when reading throws. The stream is closed on both
     * the normal and the error path.
     */
    public static String downloadText(String URL) {
        int BUFFER_SIZE = 2000;
        InputStream in = null;
        try {
            in = openHttpConnection(URL, 5000);
            if (in == null) return "";
        } catch (IOException e1) {
            Log.w("[BRBR] SplashFragment", "downloadText() " + e1.toString());
            return "";
        }
        InputStreamReader isr = new InputStreamReader(in);
        int charRead;
        String str = "";
        char[] inputBuffer = new char[BUFFER_SIZE];
        try {
            while ((charRead = isr.read(inputBuffer)) > 0) {
                //---convert the chars to a String---
                String readString =
                        String.copyValueOf(inputBuffer, 0, charRead);
                str += readString;
                inputBuffer = new char[BUFFER_SIZE];
            }
            in.close();
        } catch (IOException e) {
            Log.w("[BRBR] SplashFragment", "" + e.toString());
            try {
                in.close();
            } catch (IOException e2) {
            }
            return "";
        }
        return str;
    }

    /**
     * Sends a GET that follows redirects and uses the given timeout in milliseconds for both
     * connecting and reading. It returns the body stream only for HTTP 200, and null for any other
     * status. A non-HTTP URL, or any failure other than an SSL handshake error, becomes an
     * IOException.
     */
    public static InputStream openHttpConnection(final String urlString, final int timeout) throws IOException {
        Log.d("[BRBR] SplashFragment", "openHttpConnection() url: " + urlString + ", timeout: " + timeout);
        InputStream in = null;
        int response = -1;
        final URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        if (!(conn instanceof HttpURLConnection)) throw new IOException("Not an HTTP connection");
        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(timeout);
            httpConn.setReadTimeout(timeout);
            httpConn.connect();
            response = httpConn.getResponseCode();
            Log.d("[BRBR] SplashFragment", "openHttpConnection() response: " + response);
            if (response == HttpURLConnection.HTTP_OK) in = httpConn.getInputStream();
        } catch (Exception ex) {
            ex.printStackTrace();
            // On an SSL handshake failure, TlsSocketFactory becomes the default HTTPS socket
            // factory for every later HttpsURLConnection in the process. The request is then
            // retried once on a fresh connection, and a second failure throws.
            if (!ex.toString().contains("javax.net.ssl.SSLHandshakeException")) throw new IOException("Error connecting");

            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                httpConn.setConnectTimeout(timeout);
                httpConn.setReadTimeout(timeout);
                httpConn.connect();
                response = httpConn.getResponseCode();
                Log.d("[BRBR] SplashFragment", "openHttpConnection() response: " + response);
                if (response == HttpURLConnection.HTTP_OK) in = httpConn.getInputStream();
            } catch (final Exception e) {
                e.printStackTrace();
                throw new IOException("Error connecting");
            }
        }
        return in;
    }

    /**
     * A non-zero status shows the Play Services error dialog with request code 1011 and
     * SplashCancelListener, unless getErrorDialog returns null or the activity is finishing. The
     * status is stored either way, so onResume can decide whether to start the login.
     */
    private void checkGooglePlayService() {
        Activity activity = getActivity();
        Log.d("[BRBR] SplashFragment", "checkGooglePlayService()");

        GoogleApiAvailability availability = GoogleApiAvailability.INSTANCE;

        Integer status = availability.isGooglePlayServicesAvailable(activity, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);

        Dialog dialog;
        if (status.intValue() != 0) {
            dialog = availability.getErrorDialog(activity, status, 1011, new SplashCancelListener(activity));
            if (dialog != null) {
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        }

        SplashFragment.playServicesStatus = status;
    }

    /**
     * Starts a VersionCheckThread bound to this fragment. It runs alongside the login flow and is
     * not waited on.
     */
    private void versionCheck() {
        Log.d("[BRBR] SplashFragment", "versionCheck()");
        new VersionCheckThread(this, "versionCheckThread").start();
    }
}
