/*
 * Receives the Play Store install-referrer broadcast, URL-decodes its "referrer" extra as UTF-8
 * and passes the result to MyApplication.setReferrer; any exception, including a failing decode,
 * is printed and swallowed so the receiver never crashes.
 */
package com.peldevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.Objects;

public class InstallReferrerTracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            if(Objects.equals(action, "com.android.vending.INSTALL_REFERRER")) {
                String referrer = intent.getStringExtra("referrer");
                // A broadcast without the extra stores nothing.
                if(referrer != null){
                    String referreDecoded = URLDecoder.decode(referrer,"UTF-8");
                    MyApplication.setReferrer(referreDecoded);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
