// Stand-in for Play services' GoogleSignInAccount: the signed-in account's ID token (d_5) and its expiry in seconds (i).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    public final String d_5;
    public final long i;

    public GoogleSignInAccount(String idToken, long expirationTimeSecs) {
        d_5 = idToken;
        i = expirationTimeSecs;
    }

    @Override
    public String toString() {
        return "{GoogleSignInAccount expires:" + i + "}";
    }
}
