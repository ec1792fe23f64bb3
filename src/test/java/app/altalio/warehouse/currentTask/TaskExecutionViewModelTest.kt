/*
 * Drives TaskExecutionViewModel through the container's real GetTasksUseCase and
 * TaskProgressStorage against BackendStub, covering scan counting, adding unknown barcodes,
 * partial sync, completion, refusal and added items the server rejects. setUp resets the shared
 * stub, signs in the BIN account, accepts DOC-0001 and refreshes, so every test starts from the
 * same assigned task. View models come from newViewModel and all share the container's storage, so
 * a second view model reads what the first one wrote. Submissions that reach BackendStub are
 * awaited with confirmAndWait, which pumps the main looper. The RejectingRepository test calls
 * confirmAction and reads the state straight away, without pumping.
 */
package app.altalio.warehouse.currentTask

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.data.data
import app.altalio.warehouse.domain.model.AddedTaskItem
import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthType
import app.altalio.warehouse.domain.model.TaskProgressUpdate
import app.altalio.warehouse.domain.model.TasksSnapshot
import app.altalio.warehouse.domain.model.WarehouseTask
import app.altalio.warehouse.domain.repository.TasksRepository
import app.altalio.warehouse.domain.usecase.tasks.GetTasksUseCase
import app.altalio.warehouse.presentation.currentTask.TaskConfirmation
import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel
import app.altalio.warehouse.presentation.tasks.isCompleted
import app.altalio.warehouse.screens.BIN
import app.altalio.warehouse.screens.BIN_PASSWORD
import backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Task execution through the real view model, TaskProgressStorage and AppContainer against the backend
 * stand-in: the BIN account has taken DOC-0001 (milk 101 ×3 by 4600000000017, bread 102 ×2 by
 * 4600000000024/25).
 */
@RunWith(RobolectricTestRunner::class)
class TaskExecutionViewModelTest {

    /**
     * The process-wide instance from BackendStub.shared(); it is reset in setUp, so no server-side
     * state carries over between tests.
     */
    private lateinit var stub: BackendStub
    private lateinit var container: AppContainer
    /**
     * DOC-0001 as cached after accept and refresh; every view model in the class is built on this
     * object.
     */
    private lateinit var task: WarehouseTask

    @Before
    fun setUp() {
        stub = BackendStub.shared()
        // Puts the stub back to its seed data before the container exists, so earlier accepts,
        // syncs or completions cannot leak into this test.
        stub.reset()
        container = AppContainer(ApplicationProvider.getApplicationContext())
        task = runBlocking {
            // Without a signed-in session the task use cases fail before any request (see
            // AuthDataTest), so sign-in has to come first.
            container.authorizeUserUseCase(AuthRequest(AuthType.BIN, BIN, BIN_PASSWORD, "exec-test"))
            // The accept result is not unwrapped; the !! below is what fails setUp if DOC-0001 is
            // missing from the cache.
            container.getTasksUseCase.acceptTask("DOC-0001")
            container.getTasksUseCase.refresh()
            container.getTasksUseCase.getCachedTask("DOC-0001")!!
        }
    }

    /**
     * The use case can be swapped (the rejecting test does this), but storage is always the
     * container's, so progress and history persist across view models.
     */
    private fun newViewModel(useCase: GetTasksUseCase = container.getTasksUseCase) =
        TaskExecutionViewModel(task, useCase, container.taskProgressStorage)

    /** Runs the confirmed action and pumps the main looper until the server has answered. */
    private fun TaskExecutionViewModel.confirmAndWait() {
        confirmAction()
        // Waits at most 15 000 ms for isSubmitting to clear.
        val deadline = System.currentTimeMillis() + 15_000
        while (uiState.value.isSubmitting && System.currentTimeMillis() < deadline) {
            // Idling the Robolectric main looper runs whatever the view model has posted. Between
            // checks the thread sleeps 5 ms while the request is still out.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Fails here with a clear message rather than on a later assertion that reads
        // half-finished state.
        assertFalse("no answer from the stand-in", uiState.value.isSubmitting)
    }

    /**
     * Each code becomes a separate onBarcodeScanned call, in the order given.
     */
    private fun scan(viewModel: TaskExecutionViewModel, vararg codes: String) = codes.forEach(viewModel::onBarcodeScanned)

    private fun refreshedSnapshot(): TasksSnapshot =
        runBlocking { container.getTasksUseCase.refresh() }.data()

    @Test
    fun scansRaiseCountsWriteHistoryClearAndSurviveRestart() {
        val viewModel = newViewModel()
        // The padded and plain milk scans count as the same barcode, giving 101 = 2.0.
        // 4600000000025 is bread's second barcode, giving 102 = 1.0.
        scan(viewModel, " 4600000000017 ", "4600000000017", "4600000000025")
        assertEquals(mapOf(101 to 2.0, 102 to 1.0), viewModel.uiState.value.itemQuantities)
        // The history line records the running count against the required quantity: the second
        // milk scan reads "2 из 3".
        assertTrue(viewModel.uiState.value.historyItems.contains("ШК: 4600000000017 · Молоко 3,2% 1 л 2 из 3"))

        // Clearing sets the line to 0.0 but keeps it in the map, and it also writes a history
        // entry naming the product.
        viewModel.onClear(102)
        assertEquals(0.0, viewModel.uiState.value.itemQuantities[102]!!, 0.0)
        assertTrue(viewModel.uiState.value.historyItems.contains("Очистить · Хлеб белый нарезной"))

        // A new view model (the app started again) reads the same progress and history.
        val restarted = newViewModel().uiState.value
        // The cleared line comes back as an explicit 0.0 after the restart, not as a missing key.
        assertEquals(mapOf(101 to 2.0, 102 to 0.0), restarted.itemQuantities)
        // Compared as sets, so only the content of the history is checked, not its order.
        assertEquals(viewModel.uiState.value.historyItems.toSet(), restarted.historyItems.toSet())
    }

    @Test
    fun unknownBarcodeIsAddedByNameOnce_repeatsRaiseItsCount_clearRemovesIt() {
        val viewModel = newViewModel()
        // An unknown code is not stored straight away; it only opens the prompt held in
        // unknownBarcodeToAdd.
        scan(viewModel, "NEW-1")
        assertEquals("NEW-1", viewModel.uiState.value.unknownBarcodeToAdd)
        assertTrue(container.taskProgressStorage.getAddedItems("DOC-0001").isEmpty())
        // Dismissing closes the prompt and adds nothing.
        viewModel.dismissAddUnknownBarcode()
        assertNull(viewModel.uiState.value.unknownBarcodeToAdd)

        scan(viewModel, "NEW-1")
        // Accepting the prompt moves on to the naming step for that barcode.
        viewModel.confirmAddUnknownBarcode()
        assertEquals("NEW-1", viewModel.uiState.value.addItemNameBarcode)
        viewModel.confirmAddedItemName()
        // Confirming with a blank name is refused and only sets scanMessage.
        assertEquals("Введите название товара.", viewModel.uiState.value.scanMessage)
        viewModel.updateAddedItemName("  Пакет  ")
        // The name is trimmed: "  Пакет  " is stored as "Пакет".
        viewModel.confirmAddedItemName()
        assertNull(viewModel.uiState.value.addItemNameBarcode)

        // Naming the item counts it once. The two later scans, one with a leading space, raise it
        // to 3.0 without prompting again.
        scan(viewModel, "NEW-1", " NEW-1")
        assertEquals(listOf(AddedTaskItem("NEW-1", "Пакет", 3.0)), viewModel.uiState.value.addedItems)
        assertNull(viewModel.uiState.value.unknownBarcodeToAdd)
        assertEquals(viewModel.uiState.value.addedItems, container.taskProgressStorage.getAddedItems("DOC-0001"))

        // Unlike onClear on a task line, clearing an added item removes it from state and from
        // storage.
        viewModel.onClearAddedItem("NEW-1")
        assertTrue(viewModel.uiState.value.addedItems.isEmpty())
        assertTrue(container.taskProgressStorage.getAddedItems("DOC-0001").isEmpty())
    }

    @Test
    fun pauseSendsCountsAndAddedItemsAndKeepsLocalProgress() {
        val viewModel = newViewModel()
        // Two milk scans give 101 = 2.0. 4600000000031 is not on any task line, so it opens the
        // add prompt.
        scan(viewModel, "4600000000017", "4600000000017", "4600000000031")
        viewModel.confirmAddUnknownBarcode()
        viewModel.updateAddedItemName("Сахар")
        viewModel.confirmAddedItemName()
        // requestSync only opens the SYNC confirmation; nothing is sent until confirmAction.
        viewModel.requestSync()
        assertEquals(TaskConfirmation.SYNC, viewModel.uiState.value.confirmation)
        viewModel.confirmAndWait()

        val onServer = stub.task("DOC-0001")!!
        assertEquals(2.0, onServer.items.first { it.taskItemId == 101 }.scannedQuantity, 0.0)
        assertEquals(listOf("4600000000031"), onServer.addedItems.map { it.addedItemCode })
        // completedAt stays null, so the sync did not finish the task on the server.
        assertNull(onServer.completedAt)
        val state = viewModel.uiState.value
        assertFalse(state.shouldClose)
        // After a sync the local counts remain: the 2.0 is still in storage and the screen stays
        // open.
        assertEquals(2.0, container.taskProgressStorage.getProgress("DOC-0001")[101]!!, 0.0)
        assertTrue(state.historyItems.contains("Частичная отправка"))
    }

    @Test
    fun completeWarnsAboutUnscannedThenCompletesWithCommentAndClearsProgress() {
        val viewModel = newViewModel()
        // After one milk scan, milk has 3 − 1 = 2 left and bread 2 − 0 = 2 left. These are the
        // numbers the warning lists.
        scan(viewModel, "4600000000017")
        viewModel.requestComplete()
        assertEquals(TaskConfirmation.COMPLETE_WITH_INCOMPLETE, viewModel.uiState.value.confirmation)
        assertEquals(
            "В задании остались неотсканированные товары:\n" +
                "• Молоко 3,2% 1 л: осталось 2 шт\n• Хлеб белый нарезной: осталось 2 шт",
            viewModel.uiState.value.incompleteCompletionMessage
        )
        viewModel.dismissConfirmation()
        // Dismissing the confirmation also clears the warning text.
        assertNull(viewModel.uiState.value.incompleteCompletionMessage)

        // Milk reaches 1 + 2 = 3 and bread reaches 2 through both of its barcodes, so
        // requestComplete now asks for a plain COMPLETE.
        scan(viewModel, "4600000000017", "4600000000017", "4600000000024", "4600000000025")
        viewModel.requestComplete()
        assertEquals(TaskConfirmation.COMPLETE, viewModel.uiState.value.confirmation)
        // The comment is trimmed before sending, as the server value below shows.
        viewModel.updateActionComment("  Принято полностью ")
        viewModel.confirmAndWait()

        val state = viewModel.uiState.value
        // Completion asks the screen to close and the task list to refresh, but not to open an
        // accepted task.
        assertTrue(state.shouldClose && state.shouldRefreshTasks && !state.shouldOpenAcceptedTask)
        val onServer = stub.task("DOC-0001")!!
        assertNotNull(onServer.completedAt)
        assertEquals("Принято полностью", onServer.comment)
        assertEquals(3.0, onServer.items.first { it.taskItemId == 101 }.scannedQuantity, 0.0)
        // Completing the task removes its local progress.
        assertTrue(container.taskProgressStorage.getProgress("DOC-0001").isEmpty())
        assertTrue(refreshedSnapshot().myTasks.first { it.externalId == "DOC-0001" }.isCompleted())

        viewModel.consumeCloseRequest()
        // consumeCloseRequest resets both flags, so the close is acted on only once.
        assertFalse(viewModel.uiState.value.shouldClose || viewModel.uiState.value.shouldRefreshTasks)
    }

    @Test
    fun refuseWithCommentReturnsTaskToAvailableAndClearsProgress() {
        val viewModel = newViewModel()
        scan(viewModel, "4600000000017")
        // Cancelling is refused work on the task, with the same confirm-then-submit flow as
        // completion.
        viewModel.requestCancel()
        assertEquals(TaskConfirmation.CANCEL, viewModel.uiState.value.confirmation)
        viewModel.updateActionComment("Нет товара на складе")
        viewModel.confirmAndWait()

        assertTrue(viewModel.uiState.value.shouldClose)
        val onServer = stub.task("DOC-0001")!!
        // A null deviceId on the server means the task is no longer assigned to this device.
        assertNull(onServer.deviceId)
        assertEquals("Нет товара на складе", onServer.comment)
        assertTrue(container.taskProgressStorage.getProgress("DOC-0001").isEmpty())
        val snapshot = refreshedSnapshot()
        // After a refresh the refused task is listed as available again and is gone from my tasks.
        assertTrue(snapshot.availableTasks.any { it.externalId == "DOC-0001" })
        assertTrue(snapshot.myTasks.none { it.externalId == "DOC-0001" })
    }

    @Test
    fun serverRejectsUnknownAddedItems_theyAreRemovedWithMessage_restOfProgressKept() {
        val viewModel = newViewModel()
        // Milk is at 1 of 3, so the request below brings up COMPLETE_WITH_INCOMPLETE, and
        // confirmAction accepts that warning.
        scan(viewModel, "4600000000017")
        // ZZZ-404 is outside the nomenclature while 4600000000048 is in it, so the server rejects
        // only the first.
        listOf("ZZZ-404" to "Неизвестный", "4600000000048" to "Масло").forEach { (code, name) ->
            scan(viewModel, code)
            viewModel.confirmAddUnknownBarcode()
            viewModel.updateAddedItemName(name)
            viewModel.confirmAddedItemName()
        }
        viewModel.requestComplete()
        viewModel.confirmAndWait()

        val state = viewModel.uiState.value
        assertEquals(
            "Товары не найдены в номенклатуре: ZZZ-404.\n\nЭти товары отсутствуют в номенклатуре и " +
                "автоматически удалены из задачи:\n• ZZZ-404",
            state.addedItemsNotFoundMessage
        )
        // A not-found rejection is reported in its own message, not as errorMessage, and the
        // screen stays open.
        assertNull(state.errorMessage)
        assertFalse(state.shouldClose)
        // Only the rejected code is removed; the other added item and the milk count of 1.0 stay.
        assertEquals(listOf("4600000000048"), state.addedItems.map { it.addedItemCode })
        assertEquals(1.0, container.taskProgressStorage.getProgress("DOC-0001")[101]!!, 0.0)
        assertTrue(state.historyItems.contains("Автоудаление товаров не из номенклатуры · ZZZ-404"))
        // The rejected request did not complete the task.
        assertNull(stub.task("DOC-0001")!!.completedAt)
    }

    @Test
    fun rejectedCodesMatchIgnoringCaseAndSpaces_emptyListOrOtherErrorsRemoveNothing() {
        // Each call to this use case returns the given error, so the reaction to that result can
        // be tested without the network.
        fun rejecting(error: AppResult.Error) = GetTasksUseCase(RejectingRepository(error))
        // Codes are matched after trimming and ignoring case, so " abc-1 " removes the local
        // "ABC-1". The blank entry matches nothing.
        val notFound = AppResult.Error("Нет в номенклатуре", "ADDED_ITEMS_NOT_FOUND", listOf(" abc-1 ", " "))
        val viewModel = newViewModel(rejecting(notFound))
        listOf("ABC-1", "abd-2").forEach { code ->
            scan(viewModel, code)
            viewModel.confirmAddUnknownBarcode()
            viewModel.updateAddedItemName("Товар $code")
            viewModel.confirmAddedItemName()
        }
        viewModel.requestSync()
        viewModel.confirmAction()
        // abd-2 differs in more than case, so it stays.
        assertEquals(listOf("abd-2"), viewModel.uiState.value.addedItems.map { it.addedItemCode })
        // The message lists the server's code trimmed, "abc-1", not the local spelling "ABC-1".
        assertTrue(viewModel.uiState.value.addedItemsNotFoundMessage!!.endsWith("удалены из задачи:\n• abc-1"))
        viewModel.dismissAddedItemsNotFoundMessage()

        // The same status without codes, and any other failure, is an ordinary error.
        for (error in listOf(AppResult.Error("Пусто", "ADDED_ITEMS_NOT_FOUND"), AppResult.Error("Сеть недоступна"))) {
            // A fresh view model loads abd-2 from the shared storage, which shows that the earlier
            // removal was saved.
            val failing = newViewModel(rejecting(error))
            failing.requestCancel()
            failing.confirmAction()
            assertEquals(error.message, failing.uiState.value.errorMessage)
            assertNull(failing.uiState.value.addedItemsNotFoundMessage)
            assertEquals(listOf("abd-2"), failing.uiState.value.addedItems.map { it.addedItemCode })
            // After a failure submission has ended and the screen stays open.
            assertFalse(failing.uiState.value.shouldClose || failing.uiState.value.isSubmitting)
        }
    }

    /**
     * Every suspend call returns the same error. The cache calls return nothing, because the view
     * model gets its task through the constructor.
     */
    private class RejectingRepository(private val error: AppResult.Error) : TasksRepository {
        override suspend fun refreshTasks() = error
        override fun getCachedTasks() = TasksSnapshot(emptyList(), emptyList())
        override fun getCachedTask(taskId: String): WarehouseTask? = null
        override suspend fun syncTaskProgress(
            externalId: String, items: List<TaskProgressUpdate>, addedItems: List<AddedTaskItem>
        ) = error
        override suspend fun acceptTask(documentId: String) = error
        override suspend fun cancelTask(documentId: String, comment: String) = error
        override suspend fun completeTask(
            documentId: String, items: List<TaskProgressUpdate>, addedItems: List<AddedTaskItem>, comment: String
        ) = error
        override fun clearCache() = Unit
    }
}
