package app.altalio.warehouse.screens

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.altalio.warehouse.service.BarcodeScanService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tasks tab and the scan hint outside a task, signed in as the BIN account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class TasksScreensTest : StandInAppTest() {

    private fun broadcast(intent: Intent) {
        // setPackage limits the broadcast to the app itself, and idling the main looper delivers
        // it before the test goes on.
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun listsRefreshByButtonAndPush_tabsShowEmptyTexts() {
        launchApp().use {
            compose.signInToTasks()
            compose.onNodeWithText("Отбор заказа №2").assertExists()
            compose.onNodeWithText("Общее количество: 5").assertExists()

            // Other devices take tasks on the server; the lists follow on refresh.
            stub.task("DOC-0003")!!.deviceId = 999
            // Baseline for counting reloads: the button adds one, and the push broadcast adds a
            // second.
            val loads = stub.requestCount("api/tasks/getTasks")
            compose.onNode(bareIconButton).performClick()
            compose.awaitNoText("Инвентаризация №3")
            assertEquals(loads + 1, stub.requestCount("api/tasks/getTasks"))

            stub.task("DOC-0002")!!.deviceId = 999
            // The broadcast the messaging service sends for a foreground push triggers a reload,
            // which drops DOC-0002.
            broadcast(Intent("app.altalio.warehouse.action.FOREGROUND_PUSH"))
            compose.awaitNoText("Отбор заказа №2")
            assertEquals(loads + 2, stub.requestCount("api/tasks/getTasks"))
            // DOC-0001 is still free, so it stays in the list.
            compose.onNodeWithText("Приёмка товара №1").assertExists()

            compose.onNodeWithText("Активные").performClick()
            compose.awaitText("Нет активных заданий")
            compose.onNodeWithText("Завершённые").performClick()
            compose.awaitText("Нет завершенных заданий")
        }
    }

    @Test
    fun takeTaskAfterConfirm_opensItsScreen_whereScansCount_thenItIsActive() {
        // The service must exist for its receiver to pass scans to the open task screen.
        val scanner = Robolectric.buildService(BarcodeScanService::class.java).create()
        launchApp().use { scenario ->
            compose.signInToTasks()
            // The first "Начать задачу" button starts DOC-0001, as the device check below
            // confirms.
            compose.onAllNodesWithText("Начать задачу")[0].performClick()
            compose.onNodeWithText("Принять задачу в работу?").assertExists()
            compose.onNodeWithText("Подтвердить").performClick()

            compose.awaitText("Проверено: 0 из 5")
            assertNotNull(stub.task("DOC-0001")!!.deviceId)
            broadcast(Intent(BarcodeScanService.SCAN_ACTION).putExtra(BarcodeScanService.SCAN_EXTRA, "4600000000017"))
            // Scanning a code that belongs to the task raises the checked count from 0 to 1 of 5.
            compose.awaitText("Проверено: 1 из 5")

            // Going back returns to the available list, from which the taken task has moved to the
            // active tab.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.awaitText("Отбор заказа №2")
            compose.onNodeWithText("Приёмка товара №1").assertDoesNotExist()
            compose.onNodeWithText("Активные").performClick()
            compose.awaitText("Приёмка товара №1")
        }
        scanner.destroy()
    }

    @Test
    fun scanOutsideTaskShowsHintDialog() {
        val scanner = Robolectric.buildService(BarcodeScanService::class.java).create()
        try {
            launchApp().use {
                compose.signInToTasks()
                // A scan with no task open shows a hint dialog instead of being counted anywhere.
                broadcast(Intent(BarcodeScanService.SCAN_ACTION).putExtra(BarcodeScanService.SCAN_EXTRA, "4600000000017"))
                compose.awaitText("Для сканирования выберите активную задачу и откройте её просмотр.")
                compose.onNodeWithText("Понятно").performClick()
                compose.awaitNoText("Для сканирования выберите активную задачу и откройте её просмотр.")
            }
        } finally {
            scanner.destroy()
        }
    }
}
