// Stand-in for Play services' GoogleSignInOptions and its builder a_2: the scopes, account, ID-token request and server client id.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final String l = "profile";
    public static final String m = "email";
    private static final String OPEN_ID = "openid";
    public static final GoogleSignInOptions q = new a_2().b().add(l).a();

    private final ArrayList<String> scopes;
    public final Account d_5;
    public final boolean e;
    public final boolean f;
    public final String h;

    GoogleSignInOptions(Set<String> scopes, Account account, boolean idTokenRequested, boolean forceCodeForRefreshToken, String serverClientId) {
        this.scopes = new ArrayList<>(scopes);
        d_5 = account;
        e = idTokenRequested;
        f = forceCodeForRefreshToken;
        h = serverClientId;
    }

    public ArrayList<String> m() {
        return new ArrayList<>(scopes);
    }

    public static final class a_2 {
        public Set<String> a = new HashSet<>();
        public boolean d_5;
        public String e;
        private Account account;
        private boolean forceCode;

        a_2() {
        }

        public a_2(GoogleSignInOptions options) {
            a.addAll(options.scopes);
            account = options.d_5;
            d_5 = options.e;
            forceCode = options.f;
            e = options.h;
        }

        private a_2 add(String scope) {
            a.add(scope);
            return this;
        }

        public a_2 b() {
            return add(OPEN_ID);
        }

        public GoogleSignInOptions a() {
            return new GoogleSignInOptions(a, account, d_5, forceCode, e);
        }
    }
}
