// Stand-in for Play services' silent sign-in call (obfuscated d.c.a.d.b.a.d.d.k): without a Google server to refresh a token it answers "sign-in required" on the main looper.
package d.c.a.d.b.a.d.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiMethodImpl;

import d.c.a.d.b.a.d.c_2;

public final class k extends ApiMethodImpl<c_2> {
    private final GoogleSignInOptions options;

    public k(GoogleApiClient client, Context context, GoogleSignInOptions options) {
        this.options = options;
    }

    @Override
    public void start() {
        h_2.a.a("silent sign-in: no refreshable sign-in for " + options.m());
        new Handler(Looper.getMainLooper()).post(() -> setResult(new c_2(null, new Status(Status.SIGN_IN_REQUIRED))));
    }
}
