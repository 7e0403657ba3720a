/*
 * Shows the parent WebLoadChecker's dismiss dialog unless the activity is finishing. If showing
 * throws, the error is recorded and the activity is closed.
 */
package app.billing;

import com.peldevan.MainActivity;

import app.crashreport.CrashReporter;

public class DialogShowTask implements Runnable {
    public final MainActivity.WebLoadChecker parent;

    public DialogShowTask(MainActivity.WebLoadChecker parent) {
        this.parent = parent;
    }

    @Override
    public void run() {

        if(parent.activity.isFinishing() == false) {
            try {
                parent.mDismissDialog.show();
            }catch (Exception e){
                CrashReporter.recordException(e);
                e.printStackTrace();
                parent.activity.finish();
            }
        }
    }
}
