// Stand-in for Play services' silent sign-in call: without a Google server to refresh a token it answers "sign-in required" on the main looper.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiMethodImpl;

public final class SilentSignInCall extends ApiMethodImpl<GoogleSignInResult> {
    private final GoogleSignInOptions options;

    public SilentSignInCall(GoogleApiClient client, Context context, GoogleSignInOptions options) {
        this.options = options;
    }

    @Override
    public void start() {
        SignInHelper.logger.log("silent sign-in: no refreshable sign-in for " + options.getScopes());
        new Handler(Looper.getMainLooper()).post(() -> setResult(new GoogleSignInResult(null, new Status(Status.SIGN_IN_REQUIRED))));
    }
}
