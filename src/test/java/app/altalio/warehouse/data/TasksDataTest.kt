/*
 * Exercises GetTasksUseCase against BackendStub: refresh, accept, sync, complete, cancel,
 * rejection of added items, cache clearing when the session changes, and TaskProgressStorage
 * persistence. setUp signs in the BIN account and keeps its device id. acceptFirst brings DOC-0001
 * into my tasks, the starting point for most tests. Each test checks both the use case's cache and
 * the server side, through stub.task or a fresh refresh.
 */
package app.altalio.warehouse.data

import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.core.storage.TaskProgressStorage
import app.altalio.warehouse.domain.model.AddedTaskItem
import app.altalio.warehouse.domain.model.AuthType
import app.altalio.warehouse.domain.model.TaskProgressUpdate
import app.altalio.warehouse.domain.model.TaskSource
import app.altalio.warehouse.domain.usecase.tasks.GetTasksUseCase
import backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TasksDataTest {
    private lateinit var stub: BackendStub
    private lateinit var container: AppContainer
    private lateinit var tasks: GetTasksUseCase
    /**
     * The session's numeric id; a task stores it as a string, so the check at 536 compares it as
     * deviceId.toString().
     */
    private var deviceId = 0

    @Before
    fun setUp() = runBlocking<Unit> {
        freshContainer().let { (s, c) -> stub = s; container = c }
        tasks = container.getTasksUseCase
        deviceId = container.signIn().data().userDeviceId!!
    }

    private suspend fun acceptFirst() {
        // The refresh loads the snapshot, so the cache already lists DOC-0001 when accept moves
        // it.
        tasks.refresh().data()
        tasks.acceptTask("DOC-0001").data()
    }

    @Test
    fun refreshListsAvailableAndOwnTasks() = runBlocking<Unit> {
        val snapshot = tasks.refresh().data()
        // All three seed tasks start as available, and none is owned.
        assertEquals(listOf("DOC-0001", "DOC-0002", "DOC-0003"), snapshot.availableTasks.map { it.externalId })
        assertTrue(snapshot.myTasks.isEmpty())
        val line = snapshot.availableTasks.first().items.first()
        // DOC-0001's first line is item 101, 3 required, with a single barcode.
        assertEquals(listOf(101, 3.0, "4600000000017"), listOf(line.taskItemId, line.requiredQuantity, line.barcodes.single()))
        // The returned snapshot is also what the use case caches.
        assertEquals(snapshot, tasks.cached)
    }

    @Test
    fun acceptMovesTheTaskToMyTasks() = runBlocking<Unit> {
        acceptFirst()
        val cachedTask = tasks.cached.myTasks.single()
        // Accepting updates the cache straight away: status, source MY and this device's id.
        assertEquals(listOf("Принят", TaskSource.MY, deviceId.toString()), listOf(cachedTask.status, cachedTask.source, cachedTask.deviceId))
        assertTrue(tasks.cached.availableTasks.none { it.externalId == "DOC-0001" })

        val fromServer = tasks.refresh().data().myTasks.single()
        assertEquals(listOf("DOC-0001", "Принят"), listOf(fromServer.externalId, fromServer.status))

        // Accepting a task already taken fails with TASK_NOT_AVAILABLE and does not add a second
        // copy to my tasks.
        val taken = tasks.acceptTask("DOC-0001").error()
        assertEquals("TASK_NOT_AVAILABLE", taken.status)
        assertEquals(1, tasks.cached.myTasks.size)
    }

    @Test
    fun syncStoresQuantitiesAndAddedItems() = runBlocking<Unit> {
        acceptFirst()
        tasks.syncTaskProgress(
            "DOC-0001",
            listOf(TaskProgressUpdate(101, 2.0)),
            listOf(AddedTaskItem("4600000000031", "Сахар", 1.0)),
        ).data()
        // A successful sync updates the cached line as well as the server.
        assertEquals(2.0, tasks.cached.myTasks.single().items.first().scannedQuantity, 0.0)
        assertEquals(2.0, stub.task("DOC-0001")!!.items.first().scannedQuantity, 0.0)
        assertEquals("4600000000031", stub.task("DOC-0001")!!.addedItems.single().addedItemCode)
        // A sync keeps the task in the accepted status.
        assertEquals("Принят", tasks.refresh().data().myTasks.single().status)
    }

    @Test
    fun completeEndsTheTask() = runBlocking<Unit> {
        acceptFirst()
        // Completion sends the final counts and comment together; the cache shows the task
        // finished before any refresh.
        tasks.completeTask("DOC-0001", listOf(TaskProgressUpdate(101, 3.0)), emptyList(), "Готово").data()
        val cachedTask = tasks.cached.myTasks.single()
        assertEquals("Завершен", cachedTask.status)
        assertNotNull(cachedTask.completedAt)

        val fromServer = tasks.refresh().data().myTasks.single()
        assertEquals(listOf("Завершен", "Готово", 3.0), listOf(fromServer.status, fromServer.comment, fromServer.items.first().scannedQuantity))
        assertNotNull(fromServer.completedAt)
    }

    @Test
    fun cancelReturnsTheTaskToAvailable() = runBlocking<Unit> {
        acceptFirst()
        // Cancelling moves the task back to available in the cache, with no owner.
        tasks.cancelTask("DOC-0001", "Нет товара").data()
        assertTrue(tasks.cached.myTasks.isEmpty())
        val cachedTask = tasks.cached.availableTasks.first()
        assertEquals(listOf("DOC-0001", "Доступен", null), listOf(cachedTask.externalId, cachedTask.status, cachedTask.deviceId))

        val snapshot = tasks.refresh().data()
        assertTrue(snapshot.myTasks.isEmpty())
        // A refresh after the cancel shows all three seed tasks as available again.
        assertEquals(3, snapshot.availableTasks.size)
    }

    @Test
    fun addedItemsOutsideTheNomenclatureAreRefused() = runBlocking<Unit> {
        acceptFirst()
        // One unknown added code rejects the whole request. addedItemsNotFound lists only that
        // code, and the 1.0 for item 101 is applied neither on the server nor in the cache.
        val refused = tasks.syncTaskProgress(
            "DOC-0001",
            listOf(TaskProgressUpdate(101, 1.0)),
            listOf(AddedTaskItem("4600000000048", "Масло", 1.0), AddedTaskItem("0000000000000", "Неизвестный", 1.0)),
        ).error()
        assertEquals("ADDED_ITEMS_NOT_FOUND", refused.status)
        assertEquals(listOf("0000000000000"), refused.addedItemsNotFound)
        assertEquals(0.0, stub.task("DOC-0001")!!.items.first().scannedQuantity, 0.0)
        assertEquals(0.0, tasks.cached.myTasks.single().items.first().scannedQuantity, 0.0)
    }

    @Test
    fun anotherSessionOrSignOutClearsTheTaskCache() = runBlocking<Unit> {
        tasks.refresh().data()
        // Signing in to another account clears the cached tasks, so DOC-0001 can no longer be
        // looked up.
        container.signIn(AuthType.INN, "987654321098", "inn12345").data()
        assertTrue(tasks.cached.availableTasks.isEmpty())
        assertNull(tasks.getCachedTask("DOC-0001"))

        tasks.refresh().data()
        // logout clears the cache the same way.
        container.logout()
        assertTrue(tasks.cached.availableTasks.isEmpty())
    }

    @Test
    fun progressSurvivesARestartAndClearingKeepsHistory() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Uses storage on its own, with no network. It writes through one instance and reads
        // through another on the same context.
        TaskProgressStorage(context).apply {
            setScannedQuantity("DOC-0001", 101, 2.0)
            setScannedQuantity("DOC-0001", 102, 1.0)
            // Fractional quantities such as 1.5 are kept exactly.
            setAddedItems("DOC-0001", listOf(AddedTaskItem("4600000000031", "Сахар", 1.5)))
            appendHistory("DOC-0001", "ШК: 4600000000017 · Молоко 2 из 3")
        }
        val restarted = TaskProgressStorage(context)
        assertEquals(mapOf(101 to 2.0, 102 to 1.0), restarted.getProgress("DOC-0001"))
        assertEquals(listOf(AddedTaskItem("4600000000031", "Сахар", 1.5)), restarted.getAddedItems("DOC-0001"))

        restarted.appendHistory("DOC-0001", "Завершение")
        // clearProgress drops counts and added items but keeps the history.
        restarted.clearProgress("DOC-0001")
        assertTrue(restarted.getProgress("DOC-0001").isEmpty() && restarted.getAddedItems("DOC-0001").isEmpty())
        assertEquals(setOf("ШК: 4600000000017 · Молоко 2 из 3", "Завершение"), restarted.getHistory("DOC-0001").toSet())

        // A blank history entry is not stored.
        restarted.appendHistory("DOC-0002", " ")
        assertTrue(restarted.getHistory("DOC-0002").isEmpty())
    }
}
