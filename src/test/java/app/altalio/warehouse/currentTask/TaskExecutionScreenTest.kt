/*
 * Robolectric UI tests of TaskExecutionScreen hosted in MainActivity. setUp signs in, accepts and
 * refreshes DOC-0001 through the app container, and starts BarcodeScanService so scan broadcasts
 * reach the screen. It then replaces the activity content with the screen and records each
 * callback as a string in events. The tests drive the screen through broadcasts, clicks and text
 * input, then check visible texts, the recorded events and the task as stub holds it.
 */
package app.altalio.warehouse.currentTask

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.MainActivity
import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthType
import app.altalio.warehouse.futures.tasks.TaskExecutionScreen
import app.altalio.warehouse.screens.BIN
import app.altalio.warehouse.screens.BIN_PASSWORD
import app.altalio.warehouse.screens.StandInAppTest
import app.altalio.warehouse.service.BarcodeScanService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The task screen in MainActivity against the backend stand-in, with the scanner
 * service's broadcast receiver running. The BIN account has taken DOC-0001.
 */
@RunWith(RobolectricTestRunner::class)
class TaskExecutionScreenTest : StandInAppTest() {
    private lateinit var container: AppContainer
    private lateinit var scanService: ServiceController<BarcodeScanService>
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Callback names in the order they were called. Tests compare the whole list exactly, so any
     * unexpected callback makes them fail.
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        container = app.appContainer
        // runBlocking finishes sign-in, acceptance and refresh before any UI exists. The !! makes
        // setUp fail at once if DOC-0001 is not in the cache after refresh.
        val task = runBlocking {
            container.authorizeUserUseCase(AuthRequest(AuthType.BIN, BIN, BIN_PASSWORD, "screen-test"))
            container.getTasksUseCase.acceptTask("DOC-0001")
            container.getTasksUseCase.refresh()
            container.getTasksUseCase.getCachedTask("DOC-0001")!!
        }
        // create() runs the service's onCreate, so its receiver is in place before the first scan
        // broadcast is sent.
        scanService = Robolectric.buildService(BarcodeScanService::class.java).create()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // setContent replaces whatever MainActivity composed at launch, so only the task screen is
        // shown, wired to the recording callbacks.
        scenario.onActivity { activity ->
            activity.setContent {
                TaskExecutionScreen(
                    appContainer = container,
                    task = task,
                    onCompleted = { events += "completed" },
                    onClose = { events += "close" },
                    onTaskListInvalidated = { events += "invalidated" },
                    onOpenTasks = { events += "openTasks" },
                )
            }
        }
        compose.waitForIdle()
    }

    /**
     * The activity is closed before the service is destroyed, which is the reverse of the order
     * they were started in.
     */
    @After
    fun tearDown() {
        scenario.close()
        scanService.destroy()
    }

    /**
     * sendBroadcast only queues the delivery on the main looper. Idling the looper delivers it,
     * and waitForIdle lets Compose recompose with the new counts before the next check.
     */
    private fun broadcastScan(code: String) {
        app.sendBroadcast(Intent(BarcodeScanService.SCAN_ACTION).putExtra(BarcodeScanService.SCAN_EXTRA, code))
        shadowOf(app.mainLooper).idle()
        compose.waitForIdle()
    }

    /**
     * Items of the scrolling list that are off screen are not in the tree, so the list is scrolled
     * to the text before the existence check.
     */
    private fun showsText(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).assertExists()
    }

    @Test
    fun scannerBroadcastsRaiseCounts_unknownCodeIsAddedByName_lineIsCleared() {
        compose.onNodeWithText("Проверено: 0 из 5").assertExists()
        broadcastScan("4600000000017")
        broadcastScan("4600000000017")
        compose.onNodeWithText("Проверено: 2 из 5").assertExists()
        showsText("Отсканировано: 2 из 3")

        broadcastScan("NEW-7")
        compose.onNodeWithText("Товара со штрихкодом NEW-7 нет в задании. Добавить товар?").assertExists()
        compose.onNodeWithText("Да").performClick()
        // onNode needs exactly one match, so the name field must be the only editable node on
        // screen at this point.
        compose.onNode(hasSetTextAction()).performTextReplacement("Пакет")
        compose.onNodeWithText("ОК").performClick()
        showsText("Пакет")
        showsText("ШК: NEW-7")
        showsText("ШК: 4600000000017 · Молоко 3,2% 1 л 2 из 3")

        // The milk card's clear action zeroes its line.
        showsText("ШК: 4600000000017")
        // Each card has its own clear action, so the click is narrowed to the one whose sibling
        // shows the milk barcode.
        compose.onNode(hasText("Очистить") and hasAnySibling(hasText("ШК: 4600000000017"))).performClick()
        showsText("Проверено: 0 из 5")
    }

    @Test
    fun refuseButtonAsksForCommentAndReturnsTaskToAvailable() {
        compose.onNodeWithText("Отказаться").performClick()
        compose.onNodeWithText("Подтвердите отмену").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("Брак упаковки")
        compose.onNodeWithText("Брак упаковки").assertExists()
        // The loading dialog spins while the request runs, so the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Подтвердить").performClick()
        // The loop drives time by hand: each pass drains the main looper, so the request's result
        // is delivered, and then advances one frame. The 15 s wall-clock deadline stops it if
        // completed never arrives.
        val deadline = System.currentTimeMillis() + 15_000
        while ("completed" !in events && System.currentTimeMillis() < deadline) {
            shadowOf(app.mainLooper).idle()
            compose.mainClock.advanceTimeByFrame()
        }

        // invalidated must come before completed. After the refusal the task has no deviceId and
        // keeps the entered comment.
        assertEquals(listOf("invalidated", "completed"), events)
        assertNull(stub.task("DOC-0001")!!.deviceId)
        assertEquals("Брак упаковки", stub.task("DOC-0001")!!.comment)
    }

    @Test
    fun cameraAsksPermission_deniedShowsMessage_grantedOpensScannerThatCloses() {
        compose.onNodeWithContentDescription("Сканировать камерой").performClick()
        // Robolectric records the permission request instead of showing a prompt, so the test
        // sends the result back by hand as denied.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
            )
        }
        compose.onNodeWithText("Разрешите доступ к камере, чтобы сканировать штрихкоды.").assertExists()
        compose.onNodeWithText("Понятно").performClick()
        compose.onNodeWithContentDescription("Закрыть сканер").assertDoesNotExist()

        // With the permission granted, the click opens the scanner straight away, shown by its
        // close button, and the task content leaves the screen. Closing the scanner brings the
        // content back.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("Сканировать камерой").performClick()
        compose.onNodeWithContentDescription("Закрыть сканер").assertExists()
        compose.onNodeWithText("Проверено: 0 из 5").assertDoesNotExist()
        compose.onNodeWithContentDescription("Закрыть сканер").performClick()
        compose.onNodeWithText("Проверено: 0 из 5").assertExists()
        // Neither the denial nor opening and closing the scanner calls any of the screen's
        // callbacks.
        assertEquals(emptyList<String>(), events)
    }
}
