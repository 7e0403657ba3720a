package app.billing;

import android.util.Log;

import com.peldevan.SplashFragment;

import d.c.a.d.d.n.m;
import d.c.a.d.d.n.n;

public class SignOutCallback implements n {
    public final SplashFragment fragment;

    public SignOutCallback(SplashFragment frag) {
        fragment = frag;
    }

    @Override
    public void a(m res) {
        Log.d("[BRBR] SplashFragment", "Auth.GoogleSignInApi.signOut.onResult");
        fragment.isProcessingLoginProfile = false;
    }
}
