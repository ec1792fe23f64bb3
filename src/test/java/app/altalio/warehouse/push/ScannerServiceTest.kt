package app.altalio.warehouse.push

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.altalio.warehouse.MainActivity
import app.altalio.warehouse.screens.StandInAppTest
import app.altalio.warehouse.screens.awaitText
import app.altalio.warehouse.screens.pointServerAuthCheckAt
import app.altalio.warehouse.service.BarcodeScanService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hardware scanner's service and closing scanner mode from the blocked screen. */
@RunWith(RobolectricTestRunner::class)
class ScannerServiceTest : StandInAppTest() {

    @Test
    fun appStartRunsBarcodeServiceInForegroundWithItsNotification() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric records started services instead of running them, so the test takes the
        // recorded intent and builds the service from it.
        val started = shadowOf(app).nextStartedService
        assertEquals(BarcodeScanService::class.java.name, started.component?.className)

        // create then startCommand(0, 1) runs onStartCommand, where the foreground notification is
        // expected to be posted.
        val service = shadowOf(Robolectric.buildService(BarcodeScanService::class.java, started).create().startCommand(0, 1).get())
        assertFalse(service.isForegroundStopped)
        assertEquals(BarcodeScanService.NOTIFICATION_ID, service.lastForegroundNotificationId)
        val notification = service.lastForegroundNotification
        assertEquals("Склад Меридиан", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Сканер активен и ожидает данные", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun scannerBroadcastReachesBarcodeFlow_whileServiceRuns() {
        // Creating the service registers its scan receiver; destroy at the end of the test
        // unregisters it.
        val service = Robolectric.buildService(BarcodeScanService::class.java).create()
        // The scan broadcast comes from the scanner app, another app: the receiver is exported.
        val registration = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(BarcodeScanService.SCAN_ACTION) }
        // Masking with RECEIVER_EXPORTED isolates that one bit of the registration flags.
        assertEquals(Context.RECEIVER_EXPORTED, registration.flags and Context.RECEIVER_EXPORTED)
        val scans = mutableListOf<String>()
        // The Unconfined collector adds each code to scans as soon as the flow emits it, without
        // waiting for a dispatcher.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { BarcodeScanService.barcodeFlow.collect { scans += it } }
        fun scan(code: String?) {
            app.sendBroadcast(Intent("com.android.scanner.broadcast").apply { code?.let { putExtra("scandata", it) } })
            // Idling the main looper delivers the broadcast before the next step.
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Expected: the first code arrives, a broadcast without the extra adds nothing, and a scan
        // after destroy is not received, leaving exactly one code.
        scan("4600000000017")
        scan(null)
        service.destroy()
        scan("4600000000024")
        collector.cancel()
        assertEquals(listOf("4600000000017"), scans)
    }

    @Test
    fun closeOnBlockedScreenStopsServiceAndFinishes() {
        // The stand-in's server-auth check always blocks; the app's own verifier is pointed at it.
        app.pointServerAuthCheckAt(stub)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.awaitText("Доступ заблокирован")
        compose.onNodeWithText("Закрыть").performClick()

        assertTrue(activity.isFinishing)
        // nextStoppedService is the intent passed to stopService, so closing must stop the scanner
        // service.
        assertEquals(BarcodeScanService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
