/*
 * Applies one visibility value to the splash screen's login buttons, and
 * SplashFragment.setButtonsVisibility runs it on the UI thread. For each provider it changes the
 * custom button if one was set up, otherwise the stock SDK button.
 */
package com.peldevan;

public class ButtonVisibilityTask implements Runnable {
    public final SplashFragment splashFragment;
    public final int visibility;

    public ButtonVisibilityTask(SplashFragment splashFragment, int visibility) {
        this.splashFragment = splashFragment;
        this.visibility = visibility;
    }

    @Override
    public void run() {
        // A provider whose two button fields are both null is skipped without error.
        if (splashFragment.facebookCustomButton != null) {
            splashFragment.facebookCustomButton.setVisibility(visibility);
        } else if (splashFragment.facebookLoginButton != null) {
            splashFragment.facebookLoginButton.setVisibility(visibility);
        }

        if (splashFragment.googleCustomButton != null) {
            splashFragment.googleCustomButton.setVisibility(visibility);
        } else if (splashFragment.googleSignInButton != null) {
            splashFragment.googleSignInButton.setVisibility(visibility);
        }
    }
}
