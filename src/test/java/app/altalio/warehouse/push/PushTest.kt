package app.altalio.warehouse.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.MainActivity
import app.altalio.warehouse.R
import app.altalio.warehouse.WarehouseApp
import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthType
import app.altalio.warehouse.screens.BIN
import app.altalio.warehouse.screens.BIN_PASSWORD
import app.altalio.warehouse.screens.awaitNoText
import app.altalio.warehouse.screens.awaitText
import app.altalio.warehouse.service.WarehouseFirebaseMessagingService
import backend.BackendStub
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Push: WarehouseFirebaseMessagingService, its notification and MainActivity's answer. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * The empty rule launches nothing itself: tests build MainActivity with Robolectric, and the
     * rule only finds, clicks and waits on its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<WarehouseApp>()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Shadow of the same manager the service posts to, so allNotifications lists exactly what the
     * service showed.
     */
    private val notifications = shadowOf(manager)
    private lateinit var stub: BackendStub

    @Before
    fun setUp() {
        stub = BackendStub.shared()
        stub.reset()
    }

    /**
     * Signs in as the BIN account without touching the UI and returns the device id that sign-in
     * stored; the !! fails the test if no id was saved.
     */
    private fun signIn(): Int {
        val result = runBlocking {
            app.appContainer.authorizeUserUseCase(AuthRequest(AuthType.BIN, BIN, BIN_PASSWORD, "android-test"))
        }
        assertTrue("sign-in failed: $result", result is AppResult.Success)
        return app.appContainer.deviceTokenStorage.getUserDeviceId()!!
    }

    private fun launchSignedIn(): ActivityController<MainActivity> {
        signIn()
        // Signing in first means the activity starts signed in; the wait ensures callers begin on
        // the loaded task list.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { compose.awaitText("Приёмка товара №1") }
    }

    /**
     * With neither title nor body, the message is a plain data message; with either, it is built
     * from a bundle. Because the manager is emptied first, single() fails when the service posts
     * no notification or more than one.
     */
    private fun push(data: Map<String, String> = emptyMap(), title: String? = null, body: String? = null): Notification {
        val message = if (title == null && body == null) {
            // A fresh nanoTime-based id keeps every message distinct.
            RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m-${System.nanoTime()}").setData(data).build()
        } else {
            // The builder makes data messages only; a notification payload comes in the bundle FCM delivers.
            RemoteMessage(Bundle().apply {
                putString("gcm.n.e", "1")
                title?.let { putString("gcm.n.title", it) }
                body?.let { putString("gcm.n.body", it) }
                // Data keys go into the same bundle, so one message carries both notification
                // fields and data.
                data.forEach { (key, value) -> putString(key, value) }
            })
        }
        manager.cancelAll()
        Robolectric.setupService(WarehouseFirebaseMessagingService::class.java).onMessageReceived(message)
        return notifications.allNotifications.single()
    }

    /**
     * A missing extra turns into the string "null" here, since toString on a null CharSequence
     * gives "null", so an absent title fails the comparison instead of throwing.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun pushNotifies_inForegroundRefreshesTaskLists_inBackgroundOnlyNotifies() {
        val activity = launchSignedIn()
        // Marks DOC-0001 as taken by another device, so any reload of the task list drops it; its
        // disappearance below is how the test sees the foreground refresh.
        stub.task("DOC-0001")!!.deviceId = 999

        // No title key and type NEW_TASKS: the title falls back to the fixed app name and the text
        // is built from tasks_count 2.
        val shown = push(mapOf("type" to "NEW_TASKS", "tasks_count" to "2"))
        assertEquals("Склад Меридиан", shown.title)
        assertEquals("Поступило новых заданий: 2", shown.text)
        assertEquals(app.getString(R.string.push_notification_channel_id), shown.channelId)
        assertTrue(manager.getNotificationChannel(shown.channelId) != null)
        compose.awaitNoText("Приёмка товара №1")

        // After pause and stop the app is in the background; old broadcasts are cleared so any
        // FOREGROUND_PUSH found afterwards came from this push.
        activity.pause().stop()
        shadowOf(app).clearBroadcastIntents()
        // A data title outranks the fixed title, and a background push still posts its
        // notification.
        assertEquals("Склад", push(mapOf("title" to "Склад", "body" to "Задание изменено")).title)
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "app.altalio.warehouse.action.FOREGROUND_PUSH" })
    }

    @Test
    fun newTokenIsStoredAndSentToServer() {
        val deviceId = signIn()
        Robolectric.setupService(WarehouseFirebaseMessagingService::class.java).onNewToken("fcm-token-1")

        assertEquals("fcm-token-1", app.appContainer.deviceTokenStorage.getFirebaseMessagingToken())
        val end = System.currentTimeMillis() + 10_000
        while (stub.firebaseToken(deviceId) == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("fcm-token-1", stub.firebaseToken(deviceId))
    }

    @Test
    fun tappingNotificationOpensTasks() {
        val activity = launchSignedIn()
        // Leaving for the catalog hides the task list, so its return below proves the tap opened
        // the tasks.
        compose.onAllNodesWithText("Каталог").onFirst().performClick()
        compose.awaitNoText("Приёмка товара №1")

        // savedIntent is the Intent wrapped in the notification's PendingIntent; it must target
        // MainActivity.
        val tap = shadowOf(push(mapOf("type" to "NEW_TASKS")).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // Delivers the tap to the already running activity through onNewIntent.
        activity.newIntent(tap)
        compose.awaitText("Приёмка товара №1")
    }

    @Test
    fun titleAndBodyFallBackInOrder() {
        // Notification payload first, then the first non-blank data key, then the fixed texts.
        push(mapOf("title" to "data", "body" to "data"), title = "Заголовок", body = "Текст").let {
            assertEquals("Заголовок", it.title)
            assertEquals("Текст", it.text)
        }
        // The blank "title" is skipped and "notification_title" is used, so "subject" is never
        // reached; "message" is used over "text", so it ranks earlier among the body keys.
        push(mapOf("title" to " ", "notification_title" to "Второй", "subject" to "Третий", "message" to "Сообщение", "text" to "x")).let {
            assertEquals("Второй", it.title)
            assertEquals("Сообщение", it.text)
        }
        // No usable keys and an unknown type give the fixed title and the generic change text.
        push(mapOf("type" to "OTHER")).let {
            assertEquals("Склад Меридиан", it.title)
            assertEquals("Поступили новые изменения", it.text)
        }
        // An empty tasks_count gives the text without a number.
        assertEquals("Поступили новые задания", push(mapOf("type" to "NEW_TASKS", "tasks_count" to "")).text)
        // A "content" key outranks the text built from tasks_count.
        assertEquals("Готово", push(mapOf("type" to "NEW_TASKS", "tasks_count" to "3", "content" to "Готово")).text)
    }
}
