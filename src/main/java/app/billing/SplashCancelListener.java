/*
 * Logs the cancel and closes the activity when the dialog this listener is attached to is
 * cancelled.
 */
package app.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

public final class SplashCancelListener implements DialogInterface.OnCancelListener {
    public final Activity activity;

    public SplashCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialog) {
        Log.d("[BRBR] SplashFragment", "getErrorDialog onCancel()");
        this.activity.finish();
    }
}
