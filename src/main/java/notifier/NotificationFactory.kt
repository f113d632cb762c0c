package notifier

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.meldevio.connect.R

import notifications.NotificationInfo

/**
 * Builds the notifications of foreground services.
 */
object NotificationFactory {
    /**
     * Creates a low-importance channel whose id doubles as its visible name (as in
     * ForegroundWorkerService); without a name the app's label is used. Returns the channel id.
     */
    fun notificationChannel(context: Context, name: String?): String {
        val id = name ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(context)
                .createNotificationChannel(NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW))
        }
        return id
    }

    /**
     * A notification on channelId, titled with the channel's name (its id), with text below it;
     * tapping it sends contentIntent, if any.
     */
    fun create(context: Context, channelId: String, text: String?, contentIntent: PendingIntent?): NotificationInfo.Result {
        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle(channelId)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_mnc_notifications)
            .setContentIntent(contentIntent)
            .build()
        return NotificationInfo.Result(notification)
    }
}
