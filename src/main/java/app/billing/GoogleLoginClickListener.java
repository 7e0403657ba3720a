/*
 * Click handler on the splash screen: it starts Google sign-in on the fragment, then logs a
 * "google_login" analytics event with no parameters when the host activity has analytics.
 */
package app.billing;

import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldevan.SplashFragment;

public class GoogleLoginClickListener implements View.OnClickListener {
    public final SplashFragment fragment;

    public GoogleLoginClickListener(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        // Google sign-in starts first. The following call is skipped when analytics is null.
        this.fragment.googleSignIn();

        // Throws if fragment.mainActivity is null.
        FirebaseAnalytics analytics = this.fragment.mainActivity.analytics;

        if(analytics != null) {
            analytics.logEvent("google_login", null);
        }
    }
}
