// Stand-in for Play services' GoogleApiAvailability (one INSTANCE): the stand-ins serve Play services in-process, so only a Play services package installed on the device can make them unavailable (disabled or too old).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class GoogleApiAvailability {
    public static final String PACKAGE = "com.google.android.gms";
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public int isGooglePlayServicesAvailable(Context context, int minVersion) {
        // When the Play services package is absent the status stays 0 (success), where the real
        // class returns SERVICE_MISSING.
        int status = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(PACKAGE, 0);
            if (info.applicationInfo != null && !info.applicationInfo.enabled) {
                status = SERVICE_DISABLED;
            } else if (info.getLongVersionCode() < minVersion) {
                status = SERVICE_VERSION_UPDATE_REQUIRED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no Play services package: the in-process stand-in serves
        }
        Log.d("GoogleSignIn", "isGooglePlayServicesAvailable " + status);
        return status;
    }

    public Dialog getErrorDialog(final Activity activity, int status, final int requestCode, DialogInterface.OnCancelListener cancelListener) {
        if (status == 0) return null;
        final Intent intent = status == SERVICE_DISABLED
                ? new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + PACKAGE))
                : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
        return new AlertDialog.Builder(activity)
                .setMessage(status == SERVICE_DISABLED ? "Enable Google Play services" : "Update Google Play services")
                .setPositiveButton(status == SERVICE_DISABLED ? "Enable" : "Update",
                        (dialog, which) -> activity.startActivityForResult(intent, requestCode))
                .setOnCancelListener(cancelListener)
                .create();
    }
}
