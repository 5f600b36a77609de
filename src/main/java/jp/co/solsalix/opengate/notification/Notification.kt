/*
 * Posts one tappable notification that reopens MainActivity with an optional URL. Each instance
 * draws a random id from 0 up to Int.MAX_VALUE. That id serves as both the notification id and the
 * pending intent request code, so separate instances normally show separately. Calling show()
 * twice on one instance replaces its earlier notification.
 */
package jp.co.solsalix.opengate.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.norsatix.exgate.R

import jp.co.solsalix.opengate.ui.activity.MainActivity

data class Notification(
    val context:Context,
    val title:String?,
    val body: String,
    val contentsId: Int?,
    val uriString: String?
) {
    /**
     * Declared in the body, so it is left out of the data class equals; copy() runs this
     * initializer again and gets a new id.
     */
    private val notificationId: Int = (Math.random() * Int.MAX_VALUE).toInt()
    fun show() {
        val newIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("url", uriString)
            // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP reuses an
            // existing MainActivity by clearing the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The notification id as request code gives each notification its own pending intent, so
        // its url extra stays its own. IMMUTABLE is required on Android 12 and later.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                newIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        val builder = NotificationCompat.Builder(
            context, context.getString(
                R.string.default_notification_channel_id
            )
        )
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notificationManager = NotificationManagerCompat.from(context)

        notificationManager.notify(notificationId, builder.build())
    }
}
