// Stand-in for Play services' GoogleSignInOptions and its Builder: the scopes, account, ID-token request and server client id.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final String SCOPE_PROFILE = "profile";
    public static final String SCOPE_EMAIL = "email";
    private static final String OPEN_ID = "openid";
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestId().add(SCOPE_PROFILE).build();

    /**
     * Scopes are plain strings here, where Play services uses Scope objects.
     */
    private final ArrayList<String> scopes;
    public final Account account;
    public final boolean idTokenRequested;
    public final boolean forceCodeForRefreshToken;
    public final String serverClientId;

    GoogleSignInOptions(Set<String> scopes, Account account, boolean idTokenRequested, boolean forceCodeForRefreshToken, String serverClientId) {
        this.scopes = new ArrayList<>(scopes);
        this.account = account;
        this.idTokenRequested = idTokenRequested;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
        this.serverClientId = serverClientId;
    }

    public ArrayList<String> getScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        public Set<String> scopes = new HashSet<>();
        public boolean idTokenRequested;
        public String serverClientId;
        private Account account;
        private boolean forceCode;

        /**
         * Package-private here, so other code can't start an empty Builder; Play services'
         * no-argument Builder is public.
         */
        Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            account = options.account;
            idTokenRequested = options.idTokenRequested;
            forceCode = options.forceCodeForRefreshToken;
            serverClientId = options.serverClientId;
        }

        private Builder add(String scope) {
            scopes.add(scope);
            return this;
        }

        public Builder requestId() {
            return add(OPEN_ID);
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, account, idTokenRequested, forceCode, serverClientId);
        }
    }
}
