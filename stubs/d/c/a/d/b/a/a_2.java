// Stand-in for Play services' Auth (obfuscated d.c.a.d.b.a.a_2): the sign-in client key b, the sign-in Api e and the GoogleSignInApi f.
package d.c.a.d.b.a;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.List;

import d.c.a.d.b.a.d.d.SignInClient;

public final class a_2 {
    public static final d.c.a.d.d.n.a_2.Key<SignInClient> b = new d.c.a.d.d.n.a_2.Key<>();
    public static final d.c.a.d.d.n.a_2 e = new d.c.a.d.d.n.a_2(new d.c.a.d.d.n.a_2.ClientBuilder() {
        @Override
        public List a(Object options) {
            return ((GoogleSignInOptions) options).m();
        }

        @Override
        public Object build(Object options) {
            return new SignInClient((GoogleSignInOptions) options);
        }
    }, b);
    public static final d.c.a.d.b.a.d.a_2 f = new d.c.a.d.b.a.d.a_2();
}
