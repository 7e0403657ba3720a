// Stand-in for Play services' sign-in client: holds the options the GoogleApiClient was built with.
package com.google.android.gms.auth.api.signin.internal;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInClient {
    public final GoogleSignInOptions options;

    public SignInClient(GoogleSignInOptions options) {
        this.options = options;
    }
}
