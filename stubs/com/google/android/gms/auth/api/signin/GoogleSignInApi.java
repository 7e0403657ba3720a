// Stand-in for Play services' GoogleSignInApi; its calls live in internal.SignInHelper.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInApi {
}
