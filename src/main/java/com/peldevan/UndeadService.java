/*
 * Runs as a foreground service that posts an ongoing notification while running. Each start
 * command stores its intent in serviceIntent, builds the notification from the "target" extra and
 * calls startForeground; onDestroy clears serviceIntent.
 */
package com.peldevan;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class UndeadService extends Service {

    public static Intent serviceIntent = null;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("[BRBR] UndeadService", "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d("[BRBR] UndeadService", "onDestroy");

        if(serviceIntent != null) {
            serviceIntent = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("[BRBR] UndeadService", "onStartCommand");
        // A null intent is ignored and no notification is posted.
        if(intent == null) return Service.START_NOT_STICKY;

        serviceIntent = intent;
        Bundle bundle = intent.getExtras();
        if(bundle == null)
            initializeNotification("");
        else {
            // A missing "target" extra yields null, so the text becomes "You are in the island
            // null".
            initializeNotification((String) bundle.get("target"));
        }

        return Service.START_NOT_STICKY;
    }

    public void initializeNotification(String target) {
        Log.d("[BRBR] UndeadService", "initializeNotification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "BORABORA_FOREGROUND_NOTIFICATION");
        builder.setOngoing(true);
        builder.setContentTitle("Bora Bora");
        builder.setContentText("You are in the island " + target);
        builder.setSmallIcon(R.drawable.ic_stat_borabora);
        builder.setShowWhen(false);
        // Tapping the notification opens MainActivity.
        builder.setContentIntent(PendingIntent.getActivity(this,0, new Intent(this, MainActivity.class),0));

        Notification notification = builder.build();
        // Uses the fixed id 102, so repeated start commands replace the same notification.
        startForeground(102,notification);
    }
}
