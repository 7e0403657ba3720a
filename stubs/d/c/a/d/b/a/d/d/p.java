// Stand-in for Play services' saved sign-in store (obfuscated d.c.a.d.b.a.d.d.p), one per application: account b and the options c it was signed in with.
package d.c.a.d.b.a.d.d;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class p {
    private static p instance;
    private final Context application;
    public GoogleSignInAccount b;
    public GoogleSignInOptions c;

    private p(Context application) {
        this.application = application;
    }

    public static synchronized p b(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new p(application);
        }
        return instance;
    }

    public synchronized void clear() {
        b = null;
        c = null;
    }
}
