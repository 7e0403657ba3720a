// Stand-in for Play services' sign-in helper (obfuscated d.c.a.d.b.a.d.d.h_2): logger a, sign-in Intent b, result from the screen's Intent a, sign-out c.
package d.c.a.d.b.a.d.d;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ImmediatePendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import d.c.a.d.b.a.d.c_2;

public final class h_2 {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    // extras of the sign-in screen's result Intent
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_EXPIRY = "expiry";
    public static final String EXTRA_STATUS = "status";

    public static final class Logger {
        public void a(String message) {
            Log.d("GoogleSignIn", message);
        }
    }

    public static final Logger a = new Logger();

    public static Intent b(Context context, GoogleSignInOptions options) {
        a.a("getSignInIntent() " + options.m());
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName())
                .putExtra("server_client_id", options.h);
    }

    public static c_2 a(Intent data) {
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            int status = data.getIntExtra(EXTRA_STATUS, Status.SIGN_IN_CANCELLED);
            a.a("getSignInResultFromIntent() failed " + status);
            return new c_2(null, new Status(status));
        }
        a.a("getSignInResultFromIntent() signed in");
        return new c_2(new GoogleSignInAccount(idToken, data.getLongExtra(EXTRA_EXPIRY, 0L)), Status.RESULT_SUCCESS);
    }

    public static BasePendingResult c(GoogleApiClient client, Context context, boolean isSignInApi) {
        a.a("signOut()");
        p.b(context).clear();
        BasePendingResult<Status> result = new ImmediatePendingResult<>(client);
        result.setResult(Status.RESULT_SUCCESS);
        return result;
    }
}
