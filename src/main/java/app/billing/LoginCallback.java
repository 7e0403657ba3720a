/*
 * Receives the Facebook login result for the splash fragment. On success the buttons are hidden on
 * the UI thread and the access token goes to sendFacebookData. On error a long toast shows the
 * login_failed text followed by the error message in brackets. On cancel nothing happens.
 */
package app.billing;

import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.peldevan.ButtonVisibilityTask;
import com.peldevan.MyApplication;
import com.peldevan.R;
import com.peldevan.SplashFragment;

import app.crashreport.CrashReporter;

public class LoginCallback implements FacebookCallback<LoginResult> {
    public final SplashFragment fragment;

    public LoginCallback(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel() {
        //login 창 호출후 종료되었을때 발생
    }

    @Override
    public void onError(FacebookException error) {

        try {
            String alert = this.fragment.getString(R.string.login_failed)
                    + " ("
                    + error.getLocalizedMessage()
                    + ")";
            Toast.makeText(MyApplication.getContext(),
                    alert, Toast.LENGTH_LONG).show();
        }
        catch (Exception e){
            e.printStackTrace();
            CrashReporter.recordException(e);
            // If building or showing the toast itself fails, the error is recorded and the
            // activity is closed.
            this.fragment.mainActivity.finish();
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {

        final SplashFragment fragment = this.fragment;

        // The visibility change is handed to the UI thread through runOnUiThread before the token
        // is sent.
        fragment.mainActivity.runOnUiThread(new ButtonVisibilityTask(fragment, View.INVISIBLE));
        fragment.sendFacebookData(loginResult.getAccessToken());
    }
}
