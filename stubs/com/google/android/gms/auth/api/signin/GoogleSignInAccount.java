// Stand-in for Play services' GoogleSignInAccount: the signed-in account's ID token and its expiry in seconds.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    public final String idToken;
    public final long expirationTimeSecs;

    public GoogleSignInAccount(String idToken, long expirationTimeSecs) {
        this.idToken = idToken;
        this.expirationTimeSecs = expirationTimeSecs;
    }

    @Override
    public String toString() {
        return "{GoogleSignInAccount expires:" + expirationTimeSecs + "}";
    }
}
