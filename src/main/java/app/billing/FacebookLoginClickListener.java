/*
 * Starts a Facebook login from the splash fragment when clicked, asking for the public_profile and
 * email read permissions. Any error thrown by the login call is printed and recorded, so the click
 * does not crash.
 */
package app.billing;

import android.view.View;

import com.facebook.login.LoginManager;
import com.peldevan.SplashFragment;

import app.crashreport.CrashReporter;

import java.util.Arrays;

public class FacebookLoginClickListener implements View.OnClickListener {
    public final SplashFragment fragment;

    public FacebookLoginClickListener(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        try {
            LoginManager.getInstance().logInWithReadPermissions(this.fragment, Arrays.asList("public_profile", "email"));
        }
        catch (Throwable e){
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
    }
}
