/*
 * Produces the text, the channel and the builder for an ongoing, low-priority connection
 * notification. buildNotificationText folds a per-transport status map into one line of text.
 * createChannel registers the notification channel on Android 8.0 and later and returns its id.
 * build combines that id and the text into a silent, ongoing notification that can open a given
 * component. Callers create the channel first so its id can be passed to build.
 */
package com.meldevio.dashcam.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.util.Pair;

import com.meldevio.dashcam.R;
import com.meldevio.dashcam.extensions.DashcamModelHelper;
import com.meldevio.plugins.dashcam.Dashcam;
import com.meldevio.plugins.dashcam.Enumerations;

import java.util.Map;

public class NotificationHelper {
    /**
     * The same id is used on every createChannel call, so repeated calls address one channel
     * instead of adding new ones.
     */
    private static final String CONNECTION_CHANNEL_ID = "meldevio.dashcams";

    // Notifications
    public static String buildNotificationText(Context context, Map<Enumerations.Transport, Dashcam.DashcamConnectionStatus> connectionStatus) {
        String scanning = null;
        String connecting = null;
        String connected = null;
        String connectionError = null;

        // Each status kind keeps only one string, so when two transports share a status, the one
        // iterated last wins; null entries and notScanning contribute nothing.
        for (Enumerations.Transport transport : connectionStatus.keySet()) {
            Dashcam.DashcamConnectionStatus status = connectionStatus.get(transport);
            if (status == null)
                continue;

            switch (status.getStatus()) {
                case scanning:
                    scanning = context.getString(R.string.notification_scanning_for_dashcam);
                    break;
                case connecting:
                    Dashcam.DashcamModel model = status.getDevice().getModel();
                    connecting = context.getString(R.string.notification_connecting_to, DashcamModelHelper.friendlyName(model));
                    break;
                case connected:
                    model = status.getDevice().getModel();
                    connected = context.getString(R.string.notification_connected_to, DashcamModelHelper.friendlyName(model));
                    break;
                case connectionError:
                    // The transport constant is formatted by its name, for example wifi.
                    connectionError = context.getString(R.string.notification_connection_error, transport);
                    break;
            }
        }

        // Scanning comes first, then connecting, then connected, then connectionError. For
        // example, ble connected plus wifi scanning yields the scanning text, and an empty map or
        // one with only notScanning falls through to the idle text.
        if (scanning != null)
            return scanning;

        if (connecting != null)
            return connecting;

        if (connected != null)
            return connected;

        if (connectionError != null)
            return connectionError;

        return context.getString(R.string.notification_idle);
    }

    public static String createChannel(Context context) {
        // Stays empty below API 26, where NotificationCompat ignores the channel id.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel connectionChannel = new NotificationChannel(CONNECTION_CHANNEL_ID, context.getString(R.string.notifications_title), NotificationManager.IMPORTANCE_LOW);
            // A null sound keeps the channel silent, in line with its low importance.
            connectionChannel.setSound(null, null);
            channelId = connectionChannel.getId();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(connectionChannel);
        }
        return channelId;
    }

    public static NotificationCompat.Builder build(Context context, String channelId, String notificationText, Pair<ComponentName, Uri> componentAndUri) {

        // Ongoing and not auto-cancelled, so tapping or swiping does not remove it;
        // setOnlyAlertOnce stops later updates with new text from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.notifications_description))
                .setContentText(notificationText)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_stat_mnc_notifications);

        if (componentAndUri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, componentAndUri.second)
                    .setComponent(componentAndUri.first);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated builds for the same component
            // and URI update one pending intent rather than creating new ones.
            PendingIntent bringAppForegroundIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(bringAppForegroundIntent);
        }

        return builder;
    }

}
