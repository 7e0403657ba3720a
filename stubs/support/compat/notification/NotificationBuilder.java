// Stand-in for the support library's NotificationCompat.Builder: builds a framework Notification.
package support.compat.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationBuilder {
    public final Context context;
    public final String channelId;
    public Notification notification = new Notification();
    public boolean showWhen = true;
    public PendingIntent contentIntent;
    public CharSequence contentTitle;
    public CharSequence contentText;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public NotificationBuilder setFlag(int flag, boolean on) {
        notification.flags = on ? (notification.flags | flag) : (notification.flags & ~flag);
        return this;
    }

    public NotificationBuilder setContentTitle(CharSequence title) {
        contentTitle = title;
        return this;
    }

    public NotificationBuilder setContentText(CharSequence text) {
        contentText = text;
        return this;
    }

    public Notification build() {
        Notification n = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setShowWhen(showWhen)
                .setContentIntent(contentIntent)
                .build();
        n.flags |= notification.flags;
        return n;
    }
}
