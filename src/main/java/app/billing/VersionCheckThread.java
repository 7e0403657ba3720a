/*
 * Downloads a version list on a background thread and forces an upgrade when the installed version
 * is too old. The second value of the JSON array is stored as mainActivity.minWebVersion. When
 * MyApplication.versionCode is non-zero and below the first value, a dialog that cannot be
 * cancelled is posted to the main looper. Its OK button opens the store page and closes the
 * activity.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.peldevan.MyApplication;
import com.peldevan.R;
import com.peldevan.SplashFragment;

import java.util.Locale;

public class VersionCheckThread extends Thread {
    public final SplashFragment fragment;

    public VersionCheckThread(SplashFragment fragment, String name) {
        super(name);
        this.fragment = fragment;
    }

    public void run() {

        // downloadText runs on this background thread. An empty answer ends the check without
        // changing anything.
        String versionJson = SplashFragment.downloadText(fragment.getString(R.string.version_info_url));

        Log.d("[BRBR] SplashFragment", "versionJson: " + versionJson);

        if (versionJson.equals("")) {
            return;
        }

        Gson gson = new Gson();
        // At least two elements are required. For "[120, 45]" the minimum is 120 and the web
        // version is 45. A malformed answer or a shorter array skips the whole check.
        int minAppVersion, webAppVersion;
        try {
            // Gson's JsonSyntaxException and the index error for an array shorter than two are
            // both RuntimeExceptions, so this one catch handles both.
            int[] versionCodes = gson.fromJson(versionJson, int[].class);
            minAppVersion = versionCodes[0];
            webAppVersion = versionCodes[1];
        } catch (RuntimeException e) {
            return;
        }

        Log.d("[BRBR] SplashFragment", "appAppVersion: " + minAppVersion);
        Log.d("[BRBR] SplashFragment", "webAppVersion: " + webAppVersion);

        // Written from this background thread, before the upgrade check.
        this.fragment.mainActivity.minWebVersion = webAppVersion;

        String versionInfo = String.format(Locale.US, "Version (current : %d, min : %d, web : %d)", MyApplication.versionCode, minAppVersion, webAppVersion);

        Log.d("[BRBR] SplashFragment", versionInfo);

        // A versionCode of 0 skips the check. Example: installed 110 with minimum 120 shows the
        // dialog; installed 120 does not.
        if (MyApplication.versionCode != 0 && MyApplication.versionCode < minAppVersion) {
            Looper curLooper = Looper.getMainLooper();
            // The dialog has to be built and shown on the main thread, so it is posted to a
            // Handler on the main looper.
            new Handler(curLooper).post(new Runnable() {
                @Override
                public void run() {


                    try {

                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
                        builder.setMessage(fragment.getString(R.string.force_upgrade));
                        // Not cancellable, so OK is the only way to leave the dialog.
                        builder.setCancelable(false);

                        builder.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + fragment.mainActivity.getPackageName()));
                                        // The market: link is tried first. If no app handles it,
                                        // the https store page is opened, but only if some
                                        // activity can resolve it.
                                        try {
                                            fragment.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                            webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                                                    + fragment.mainActivity.getPackageName()));
                                            if (webIntent.resolveActivity(fragment.mainActivity.getPackageManager()) != null) {
                                                fragment.startActivity(webIntent);
                                            }
                                        }
                                        // The activity closes after OK whether or not a store page
                                        // opened.
                                        fragment.mainActivity.finish();
                                    }
                                });

                        // The dialog is skipped if the activity is already finishing. Exceptions
                        // while showing it are printed.
                        if (fragment.mainActivity.isFinishing() == false) {
                            builder.create().show();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
