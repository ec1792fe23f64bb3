/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is stored locally and then passed
 * to FirebaseMessagingTokenSyncer.sync on a background coroutine. Each incoming message is turned
 * into a title and body, taken first from the notification payload, then from data keys, then from
 * fallbacks, and is shown as a notification.
 */
package app.altalio.warehouse.service

import android.content.Intent
import android.util.Log

import app.altalio.warehouse.MainActivity
import app.altalio.warehouse.R
import app.altalio.warehouse.core.network.NetworkModule
import app.altalio.warehouse.core.storage.DeviceTokenStorage
import app.altalio.warehouse.data.repository.FirebaseMessagingTokenSyncer
import app.altalio.warehouse.notification.WarehousePushNotifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WarehouseFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Because of SupervisorJob, a failed sync does not cancel the scope, so later token refreshes
     * can still launch.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val storage = DeviceTokenStorage(applicationContext)
        // The token is saved before the network call, so it stays stored locally even if the sync
        // fails.
        storage.saveFirebaseMessagingToken(token)
        Log.d("WarehousePush", "Firebase messaging token updated")

        serviceScope.launch {
            FirebaseMessagingTokenSyncer.sync(
                NetworkModule.createAuthApiService(),
                storage,
                true,
            )
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(
            "WarehousePush",
            "Firebase message received id=${message.messageId}, from=${message.from}, hasNotification=${message.notification != null}, dataKeys=${message.data.keys}",
        )
        Log.d(
            "WarehousePush",
            "Firebase message data type=${message.data["type"]}, tasksCount=${message.data["tasks_count"]}, license=${message.data["license_public_number"]}",
        )
        val title = message.notification?.title
            ?: firstDataValue(message, "title", "notification_title", "subject")
            ?: getString(R.string.app_name)
        // Example: with no notification payload, none of the listed text keys, and data
        // {type=NEW_TASKS, tasks_count=3}, the body is the new-tasks text with 3.
        val body = message.notification?.body
            ?: firstDataValue(message, "body", "message", "text", "description", "content")
            ?: buildBodyFromData(message)
            ?: "Поступили новые изменения"
        // Both branches show the notification. The foreground branch only sends the in-app
        // broadcast first.
        if (MainActivity.isInForeground()) {
            notifyForegroundPushHandled()
            showNotification(title, body)
            return
        }

        showNotification(title, body)
    }

    private fun notifyForegroundPushHandled() {
        sendBroadcast(
            Intent("app.altalio.warehouse.action.FOREGROUND_PUSH").apply {
                // setPackage limits delivery to receivers in this app.
                setPackage(packageName)
            },
        )
    }

    private fun showNotification(title: String, body: String) {
        WarehousePushNotifications.show(this, title, body)
    }

    /**
     * Keys are tried in the given order and blank values are skipped. For example, title="" with
     * subject="X" returns X.
     */
    private fun firstDataValue(message: RemoteMessage, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { key ->
            message.data[key]?.takeIf(String::isNotBlank)
        }

    private fun buildBodyFromData(message: RemoteMessage): String? {
        if (message.data["type"] != PUSH_TYPE_NEW_TASKS) return null
        // A missing or blank count falls back to the text without a number.
        val tasksCount = message.data["tasks_count"]?.takeIf(String::isNotBlank)
        return if (tasksCount != null) {
            "Поступило новых заданий: $tasksCount"
        } else {
            "Поступили новые задания"
        }
    }
    private companion object { const val PUSH_TYPE_NEW_TASKS = "NEW_TASKS" }
}
