// Stand-in for Play services' GoogleSignInResult (obfuscated d.c.a.d.b.a.d.c_2): status b and account c.
package d.c.a.d.b.a.d;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class c_2 implements Result {
    public final Status b;
    public final GoogleSignInAccount c;

    public c_2(GoogleSignInAccount account, Status status) {
        c = account;
        b = status;
    }
}
