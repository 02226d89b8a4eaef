/*
 * Builds the notification that keeps HubService in the foreground during streaming, and removes it
 * afterward. On Android O and later, a channel is created first and the notification is built for
 * that channel. Older versions use the channel-less builder with a priority. The flags are set
 * after building, and then the service is promoted with a fixed ID.
 */
package com.cyvarel.developerhubservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

public final class NotificationUtil {
    public static final String TAG = "HubNotification";
    /**
     * Passed to startForeground, which requires a nonzero ID.
     */
    private static final int FOREGROUND_ID = 274;
    private static final int NOTIFY_ID = 273;
    private static final String CHANNEL_ONE_ID = "HUB_SERVICE_CHANNEL";
    private static final String CHANNEL_ONE_NAME = "HUB_SERVICE_CHANNEL_NAME";

    public static void startForeground(Service context) {
        HubLog.i(TAG, "startForeground");
        Notification notification;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O onward; on those versions a notification without a channel is
        // not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = getChannelNotification(context, manager, CHANNEL_ONE_NAME, CHANNEL_ONE_ID);
        } else {
            notification = getNotification(context, "", "");
        }
        // Plain assignment replaces every flag the builder set before the no-clear and
        // foreground-service bits are added.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        context.startForeground(FOREGROUND_ID, notification);
    }


    public static void stopForeground(Service context) {
        // Removes the notification along with the foreground state; the service itself keeps
        // running.
        context.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }

    private static Notification getChannelNotification(Context context, NotificationManager notificationManager, String channelName, String channelId) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription("");
        // This runs on every start; creating a channel whose ID already exists keeps that channel
        // rather than adding a second one.
        notificationManager.createNotificationChannel(notificationChannel);

        Notification.Builder builder = new Notification.Builder(context, channelId);
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(android.R.drawable.ic_notification_overlay);
        return builder.build();
    }

    private static Notification getNotification(Context context, String title, String text) {
        // The pre-O constructor has no channel, so priority takes the place of channel importance.
        Notification.Builder builder = new Notification.Builder(context)
                .setPriority(Notification.PRIORITY_DEFAULT);
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_notification_overlay);
        return builder.build();
    }
}
