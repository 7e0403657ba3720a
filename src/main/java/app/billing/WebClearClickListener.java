/*
 * When the dialog button is clicked, runs AndroidHandler.webClear in the page through the
 * WebLoadChecker's activity and then finishes that activity. The script call is issued before the
 * activity closes.
 */
package app.billing;

import android.content.DialogInterface;
import android.util.Log;

import com.peldevan.MainActivity;

public class WebClearClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.WebLoadChecker parent;
    public final MainActivity activity;

    public WebClearClickListener(MainActivity.WebLoadChecker parent, MainActivity activity) {
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Log.d("[BRBR] MainActivity", "WebLoadChecker OK.onClick");

        parent.activity.evaluateScript("javascript:AndroidHandler.webClear()", false);
        parent.activity.finish();
    }
}
