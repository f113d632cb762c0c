package notifications

import android.app.Notification

/**
 * What NotificationFactory hands back.
 */
class NotificationInfo {
    /**
     * A built notification, ready for startForeground.
     */
    class Result(private val notification: Notification) {
        fun notification(): Notification = notification
    }
}
