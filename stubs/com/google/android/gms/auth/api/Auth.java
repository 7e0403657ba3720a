// Stand-in for Play services' Auth: the sign-in client key, the sign-in Api and the GoogleSignInApi.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInClient;

import com.google.android.gms.common.api.Api;

import java.util.List;

public final class Auth {
    public static final Api.ClientKey<SignInClient> SIGN_IN_CLIENT_KEY = new Api.ClientKey<>();
    public static final Api GOOGLE_SIGN_IN_API = new Api(new Api.AbstractClientBuilder() {
        @Override
        public List getImpliedScopes(Object options) {
            return ((GoogleSignInOptions) options).getScopes();
        }

        @Override
        public Object build(Object options) {
            return new SignInClient((GoogleSignInOptions) options);
        }
    }, SIGN_IN_CLIENT_KEY);
    /**
     * An empty class here; Play services' GoogleSignInApi offers getSignInIntent, signOut and the
     * rest.
     */
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
