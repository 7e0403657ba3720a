/*
 * Registers three notification channels with the system on Android 8.0 (API 26) and later, when
 * the shared instance is first built. The channels differ in importance and in whether they show a
 * launcher badge: the badge channel is low importance with badges, the in-room channel is default
 * importance without badges, and the foreground channel is default importance with badges. On
 * older releases nothing is created. If the application context is null, the constructor returns
 * early, and getInstance still keeps that instance, so later calls do not try again.
 */
package app.billing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peldevan.MyApplication;

public class NotificationChannels {

    public static NotificationChannels instance;

    public int cachedState = -1;
    public static Intent launchIntent;

    public NotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = MyApplication.getContext();
            if (context == null) {
                return;
            }
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel;

            channel = new NotificationChannel("BORABORA_BADGE_NOTIFICATION", "Badge",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);

            channel = new NotificationChannel("BORABORA_INROOM_NOTIFICATION", "Inroom",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);

            channel = new NotificationChannel("BORABORA_FOREGROUND_NOTIFICATION", "Foreground",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
    }


    public static NotificationChannels getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (NotificationChannels.class) {
                if (instance == null) {
                    instance = new NotificationChannels();
                }
            }
        }
        return instance;
    }
}
