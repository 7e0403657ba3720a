// Stand-in for Play services' sign-in client: holds the options (E) the GoogleApiClient was built with.
package d.c.a.d.b.a.d.d;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class SignInClient {
    public final GoogleSignInOptions E;

    public SignInClient(GoogleSignInOptions options) {
        E = options;
    }
}
