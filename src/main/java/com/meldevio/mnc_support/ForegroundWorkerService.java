/*
 * A service that puts itself in the foreground with a notification built from the start intent's
 * extras: channel, title, text, small icon, an optional deep link and an optional progress bar.
 * Each start command creates the channel and shows the notification under id 123, then sets the
 * static running flag and completes startedSignal for waiting callers. onDestroy removes the
 * notification, clears the flag and installs a fresh Completer, so the next start signals new
 * waiters.
 */
package com.meldevio.mnc_support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import async.Completer;

public class ForegroundWorkerService extends Service {

    // Completed once the service has been started in the foreground
    public static Completer<Void> startedSignal = new Completer<>();

    /**
     * Shared static state, set true only after startForeground and false in onDestroy.
     */
    public static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);

        // A fresh Completer lets callers that wait after a stop wait for the next start, not the
        // earlier completion.
        startedSignal = new Completer<>();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there are no extras to build the notification from, so the service stops
        // without going foreground.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the notification channel.
            NotificationChannel channel = new NotificationChannel(intent.getStringExtra("channel"), intent.getStringExtra("channel"), NotificationManager.IMPORTANCE_LOW);
            NotificationManagerCompat.from(this).createNotificationChannel(channel);
        }

        // Create a Notification object
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, intent.getStringExtra("channel"))
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setSmallIcon(intent.getIntExtra("smallIcon", -1))
                .setChannelId(intent.getStringExtra("channel"));

        String deepLinkUrl = intent.getStringExtra("deepLink");
        if (deepLinkUrl != null) {
            // FLAG_UPDATE_CURRENT keeps the request code 123123 intent current with the latest
            // deep link on each start.
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE;
            }
            builder = builder.setContentIntent(PendingIntent.getActivity(this, 123123, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(deepLinkUrl)), pendingIntentFlags));
        }

        boolean indeterminate = intent.getBooleanExtra("indeterminate", false);
        int progress = intent.getIntExtra("progress", -1);
        int maxProgress = intent.getIntExtra("maxProgress", -1);
        // Indeterminate wins over numbers; otherwise progress 30 with maxProgress 100 shows 30 of
        // 100, and a missing value (-1) shows no bar.
        if (indeterminate) {
            builder = builder.setProgress(1, 1, true);
        } else {
            if (progress != -1 && maxProgress != -1) {
                builder = builder.setProgress(maxProgress, progress, false);
            }
            // else, don't put any progress bar in the notification
        }

        // Display the notification
        startForeground(123, builder.build());

        running = true;
        startedSignal.complete(null);

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
