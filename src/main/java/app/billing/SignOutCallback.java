/*
 * Result callback for a Google sign-out that clears the fragment's isProcessingLoginProfile flag
 * whenever any result arrives, whatever its status.
 */
package app.billing;

import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.peldevan.SplashFragment;

public class SignOutCallback implements ResultCallback {
    public final SplashFragment fragment;

    public SignOutCallback(SplashFragment frag) {
        fragment = frag;
    }

    @Override
    public void onResult(Result res) {
        Log.d("[BRBR] SplashFragment", "Auth.GoogleSignInApi.signOut.onResult");
        fragment.isProcessingLoginProfile = false;
    }
}
