// Stand-in for Play services' saved sign-in store, one per application: the account and the options it was signed in with.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInStore {
    private static SignInStore instance;
    private final Context application;
    public GoogleSignInAccount account;
    public GoogleSignInOptions options;

    private SignInStore(Context application) {
        this.application = application;
    }

    public static synchronized SignInStore getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new SignInStore(application);
        }
        return instance;
    }

    public synchronized void clear() {
        account = null;
        options = null;
    }
}
