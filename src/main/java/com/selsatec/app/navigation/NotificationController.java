/*
 * Builds one notification builder in the constructor and keeps it for the object's life. Each
 * later update changes only the text and posts the result again under the same id, so the shown
 * notification is replaced rather than stacked. Title, icon, tap target and ongoing flag are fixed
 * at construction, and endNotifications removes the notification by that id.
 */
package com.selsatec.app.navigation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.selsatec.app.MainActivity;
import com.selsatec.app.R;
import com.mapbox.services.android.navigation.v5.navigation.notification.NavigationNotification;
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress;

/**
 * The ongoing notification while navigating (id 6789, which MainActivity also cancels when it is
 * destroyed). The navigation SDK posts it when navigation starts and hands every progress update
 * to updateNotification, which shows the distance left and the arrival time. Tapping it opens
 * MainActivity.
 */
public class NotificationController implements NavigationNotification {

    static final int NOTIFICATION_ID = 6789;
    static final String CHANNEL_ID = "navigation";

    private Context context;
    private NotificationManager notificationManager;
    /**
     * Shared by getNotification and updateNotification, so a notification built later keeps the
     * text the last update set.
     */
    private NotificationCompat.Builder builder;

    public NotificationController(MainActivity mainActivity) {
        // The application context is held rather than the activity itself.
        context = mainActivity.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later post nothing without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.navigation_notification_title), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setContentTitle(context.getString(R.string.navigation_notification_title))
                .setContentIntent(openApp)
                .setOngoing(true);
    }

    @Override
    public Notification getNotification() {
        return builder.build();
    }

    @Override
    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    public void updateNotification(RouteProgress routeProgress) {
        // The text resource takes two arguments: the remaining distance first, then the arrival
        // time worked out from the remaining duration.
        builder.setContentText(context.getString(R.string.navigation_notification_text,
                NavigationController.getDistanceString(routeProgress.distanceRemaining()),
                NavigationController.getEstimatedTimeArrivalString(routeProgress.durationRemaining())));
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void endNotifications() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
