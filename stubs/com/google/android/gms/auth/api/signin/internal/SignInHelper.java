// Stand-in for Play services' sign-in helper: logger, sign-in Intent, result from the screen's Intent, sign-out.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ImmediatePendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class SignInHelper {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    // extras of the sign-in screen's result Intent
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_EXPIRY = "expiry";
    public static final String EXTRA_STATUS = "status";

    public static final class Logger {
        public void log(String message) {
            Log.d("GoogleSignIn", message);
        }
    }

    public static final Logger logger = new Logger();

    public static Intent getSignInIntent(Context context, GoogleSignInOptions options) {
        logger.log("getSignInIntent() " + options.getScopes());
        // Points the Intent at the app's own package with a plain action, where Play services
        // starts its own sign-in activity.
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName())
                .putExtra("server_client_id", options.serverClientId);
    }

    public static GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // A null data Intent throws here; Play services returns null for it.
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            int status = data.getIntExtra(EXTRA_STATUS, Status.SIGN_IN_CANCELLED);
            logger.log("getSignInResultFromIntent() failed " + status);
            return new GoogleSignInResult(null, new Status(status));
        }
        logger.log("getSignInResultFromIntent() signed in");
        return new GoogleSignInResult(new GoogleSignInAccount(idToken, data.getLongExtra(EXTRA_EXPIRY, 0L)), Status.RESULT_SUCCESS);
    }

    public static BasePendingResult signOut(GoogleApiClient client, Context context, boolean isSignInApi) {
        logger.log("signOut()");
        SignInStore.getInstance(context).clear();
        BasePendingResult<Status> result = new ImmediatePendingResult<>(client);
        result.setResult(Status.RESULT_SUCCESS);
        return result;
    }
}
