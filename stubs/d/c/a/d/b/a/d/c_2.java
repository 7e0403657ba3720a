// Stand-in for Play services' GoogleSignInResult (obfuscated d.c.a.d.b.a.d.c_2): status b and account c.
package d.c.a.d.b.a.d;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import d.c.a.d.d.n.m;

public final class c_2 implements m {
    public final Status b;
    public final GoogleSignInAccount c;

    public c_2(GoogleSignInAccount account, Status status) {
        c = account;
        b = status;
    }
}
