/*
 * Click handler on the splash screen that starts Google sign-in on the fragment and then logs a
 * google_login analytics event when the activity has an analytics instance.
 */
package app.billing;

import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldevan.SplashFragment;

public class SplashClickListener implements View.OnClickListener {
    public final SplashFragment fragment;

    public SplashClickListener(SplashFragment frag) {
        fragment = frag;
    }

    @Override
    public void onClick(View view) {
        fragment.googleSignIn();

        // ログインボタンがクリックされたことをAnalyticsに記録しておく
        FirebaseAnalytics analytics = fragment.mainActivity.analytics;
        if (analytics != null) analytics.logEvent("google_login", null);
    }
}
