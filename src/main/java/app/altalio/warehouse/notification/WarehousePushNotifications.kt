/*
 * Shows high-priority notifications that open MainActivity with an extra asking for the tasks tab.
 * ensureChannel creates the channel whose id comes from a string resource, and show posts each
 * notification to that same id, so the channel must exist before show is called. Creating a
 * channel again with the same values leaves the existing channel as it was, so ensureChannel can
 * run more than once.
 */
package app.altalio.warehouse.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import app.altalio.warehouse.MainActivity
import app.altalio.warehouse.R

object WarehousePushNotifications {

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            context.getString(R.string.push_notification_channel_id),
            "Уведомления о заданиях",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Новые задания и изменения с сервера"
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    fun show(context: Context, title: String, body: String) {
        // MainActivity reads this extra and opens the tasks tab.
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("app.altalio.warehouse.extra.OPEN_TASKS", true)
            // NEW_TASK lets a non-activity context start the activity; SINGLE_TOP with CLEAR_TOP
            // brings an existing MainActivity to the front and passes it this intent instead of
            // stacking a second copy.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The current milliseconds, cut to Int, are both the notification id and the request code.
        // Notifications posted in different milliseconds therefore do not replace each other, and
        // each one gets its own PendingIntent.
        val notificationId = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, context.getString(R.string.push_notification_channel_id))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, notification)
    }
}
