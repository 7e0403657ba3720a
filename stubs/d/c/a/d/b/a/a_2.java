// Stand-in for Play services' Auth (obfuscated d.c.a.d.b.a.a_2): the sign-in client key b, the sign-in Api e and the GoogleSignInApi f.
package d.c.a.d.b.a;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import com.google.android.gms.common.api.Api;

import java.util.List;

import d.c.a.d.b.a.d.d.SignInClient;

public final class a_2 {
    public static final Api.ClientKey<SignInClient> b = new Api.ClientKey<>();
    public static final Api e = new Api(new Api.AbstractClientBuilder() {
        @Override
        public List getImpliedScopes(Object options) {
            return ((GoogleSignInOptions) options).m();
        }

        @Override
        public Object build(Object options) {
            return new SignInClient((GoogleSignInOptions) options);
        }
    }, b);
    public static final d.c.a.d.b.a.d.a_2 f = new d.c.a.d.b.a.d.a_2();
}
