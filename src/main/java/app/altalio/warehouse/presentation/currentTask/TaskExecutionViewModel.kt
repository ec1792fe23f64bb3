/*
 * Drives the task execution screen: scanning barcodes, counting items, adding items that are not
 * in the task, and sending accept, sync, cancel or complete requests to the server. Every change
 * to quantities, added items or history is first written to TaskProgressStorage and then reloaded
 * into the UI state by refreshLocalState, so storage is the source of truth and the state is a
 * copy of it. Server actions go through a two-step flow: a request method records which
 * confirmation to show, and confirmAction reads it and runs the matching suspend call. Failures go
 * to handleTaskActionError, which either shows a plain error or removes added items the server
 * rejected.
 */
package app.altalio.warehouse.presentation.currentTask

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.core.storage.TaskProgressStorage
import app.altalio.warehouse.domain.model.AddedTaskItem
import app.altalio.warehouse.domain.model.TaskProgressUpdate
import app.altalio.warehouse.domain.model.TasksSnapshot
import app.altalio.warehouse.domain.model.WarehouseTask
import app.altalio.warehouse.domain.usecase.tasks.GetTasksUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Error status for which the server's list of unknown added barcodes triggers their automatic
 * removal instead of a plain error.
 */
private const val ADDED_ITEMS_NOT_FOUND_STATUS = "ADDED_ITEMS_NOT_FOUND"
/**
 * Cap on the confirmation comment length, applied as the user types.
 */
private const val MAX_ACTION_COMMENT_LENGTH = 255

/**
 * Searches available tasks before the user's own tasks, so if both lists hold the same externalId
 * the available copy is returned; null if neither matches.
 */
internal fun TasksSnapshot.findTask(taskId: String): WarehouseTask? {
    return (availableTasks + myTasks)
        .firstOrNull { it.externalId == taskId }
}

/**
 * Whole numbers print without decimals and others with two, e.g. 3.0 gives "3" and 2.5 gives
 * "2.50"; the decimal separator follows the default locale.
 */
internal fun formatQuantity(value: Double): String {
    return if (value % 1.0 == 0.0) value.toInt().toString() else "%.2f".format(value)
}

/**
 * Builds a header line, then one bullet per item showing its name and remaining count as formatted
 * by formatQuantity.
 */
internal fun buildIncompleteTaskMessage(items: List<Pair<String, Double>>): String {
    return "В задании остались неотсканированные товары:\n" +
        items.joinToString("\n") { (name, quantityLeft) ->
            "• " + name + ": осталось " + formatQuantity(quantityLeft) + " шт"
        }
}

/**
 * Appends a bullet list of the given barcodes after the server's own message.
 */
internal fun buildAddedItemsNotFoundMessage(serverMessage: String, barcodes: List<String>): String {
    return serverMessage +
        ".\n\nЭти товары отсутствуют в номенклатуре и автоматически удалены из задачи:\n" +
        barcodes.joinToString("\n") { barcode -> "• " + barcode }
}

class TaskExecutionViewModel(
    private val task: WarehouseTask,
    private val getTasksUseCase: GetTasksUseCase,
    private val taskProgressStorage: TaskProgressStorage
) : ViewModel() {
    /**
     * Starts as the constructor task and is replaced only by refreshTask; it must be declared
     * before _uiState, whose initializer reads it.
     */
    private var currentTask: WarehouseTask = task
    /**
     * Initial state comes from storage, so progress saved earlier for this externalId is shown
     * when the screen reopens.
     */
    private val _uiState = MutableStateFlow(
        TaskExecutionUiState(
            task = currentTask,
            itemQuantities = loadInitialQuantities(),
            addedItems = taskProgressStorage.getAddedItems(currentTask.externalId),
            historyItems = taskProgressStorage.getHistory(currentTask.externalId)
        )
    )

    val uiState: StateFlow<TaskExecutionUiState> = _uiState.asStateFlow()

    /**
     * Task items are checked first, then added items, so a barcode present in both always counts
     * toward the task item; matching compares trimmed values and is case-sensitive.
     */
    fun onBarcodeScanned(barcode: String) {
        val normalizedBarcode = barcode.trim()
        if (normalizedBarcode.isBlank()) {
            return
        }

        val matchedItem = currentTask.items.firstOrNull { item ->
            item.barcodes.any { it.trim() == normalizedBarcode }
        }
        // Only a barcode known to neither list opens the "add unknown item" prompt.
        if (matchedItem == null) {
            val addedItem = _uiState.value.addedItems.firstOrNull { item ->
                item.addedItemCode.trim() == normalizedBarcode
            }
            if (addedItem != null) {
                incrementAddedItemQuantity(addedItem.addedItemCode)
                return
            }
            _uiState.update { state ->
                state.copy(unknownBarcodeToAdd = normalizedBarcode)
            }
            return
        }

        incrementScannedQuantity(matchedItem.taskItemId)
    }

    /**
     * Moves the pending barcode from the yes/no prompt to the name-entry step, starting with an
     * empty name; does nothing if no barcode is pending.
     */
    fun confirmAddUnknownBarcode() {
        val barcode = _uiState.value.unknownBarcodeToAdd ?: return
        _uiState.update { state ->
            state.copy(
                unknownBarcodeToAdd = null,
                addItemNameBarcode = barcode,
                addItemNameInput = ""
            )
        }
    }

    fun dismissAddUnknownBarcode() {
        _uiState.update { state ->
            state.copy(unknownBarcodeToAdd = null)
        }
    }

    /**
     * Truncates input to NAME_LENGTH_LIMIT characters so the field cannot grow past it.
     */
    fun updateAddedItemName(name: String) {
        _uiState.update { state ->
            state.copy(addItemNameInput = name.take(NAME_LENGTH_LIMIT))
        }
    }

    fun confirmAddedItemName() {
        val barcode = _uiState.value.addItemNameBarcode ?: return
        val productName = _uiState.value.addItemNameInput.trim()
        // A blank name keeps the name dialog open and only shows a hint.
        if (productName.isBlank()) {
            _uiState.update { state ->
                state.copy(scanMessage = "Введите название товара.")
            }
            return
        }

        val existingItem = _uiState.value.addedItems.firstOrNull { item ->
            item.addedItemCode == barcode
        }
        // If the same code was added meanwhile, the count is increased and the typed name is
        // discarded.
        if (existingItem != null) {
            incrementAddedItemQuantity(barcode)
            _uiState.update { state ->
                state.copy(addItemNameBarcode = null, addItemNameInput = "")
            }
            return
        }

        val newAddedItem = AddedTaskItem(
            addedItemCode = barcode,
            productName = productName,
            scannedQuantity = 1.0
        )
        // The new item starts at quantity 1; the list is written before refreshLocalState so the
        // reload picks it up.
        persistAddedItems(_uiState.value.addedItems + newAddedItem)
        appendHistory(
            "Добавлен товар · ШК: $barcode · ${productName} 1"
        )
        refreshLocalState()
        _uiState.update { state ->
            state.copy(addItemNameBarcode = null, addItemNameInput = "")
        }
    }

    fun dismissAddedItemName() {
        _uiState.update { state ->
            state.copy(addItemNameBarcode = null, addItemNameInput = "")
        }
    }

    /**
     * Returns without any change if the id is not in the current task.
     */
    private fun incrementScannedQuantity(taskItemId: Int) {
        val item = currentTask.items.find { it.taskItemId == taskItemId } ?: return
        // Uses the local count when present, otherwise the server's count; e.g. no local entry and
        // server count 2 gives 3, logged as "… 3 из 5" when 5 are required.
        val currentValue = _uiState.value.itemQuantities[taskItemId] ?: item.scannedQuantity
        val nextValue = currentValue + 1.0
        persistQuantity(taskItemId, nextValue)
        appendHistory(
            "ШК: ${item.barcodes.firstOrNull().orEmpty().ifBlank { "Без штрихкода" }} · " +
                "${item.productName} ${formatQuantity(nextValue)} из ${formatQuantity(item.requiredQuantity)}"
        )
        refreshLocalState()
    }

    /**
     * Every entry with this code is incremented; history and the early return use the first match
     * after the update.
     */
    private fun incrementAddedItemQuantity(addedItemCode: String) {
        val currentItems = _uiState.value.addedItems
        val updatedItems = currentItems.map { item ->
            if (item.addedItemCode != addedItemCode) {
                item
            } else {
                item.copy(scannedQuantity = item.scannedQuantity + 1.0)
            }
        }
        val item = updatedItems.firstOrNull { it.addedItemCode == addedItemCode } ?: return
        persistAddedItems(updatedItems)
        appendHistory(
            "ШК: ${item.addedItemCode} · ${item.productName} ${formatQuantity(item.scannedQuantity)}"
        )
        refreshLocalState()
    }

    /**
     * Resets the stored count to 0 even when the id is not in the task; the history text then has
     * no product name.
     */
    fun onClear(taskItemId: Int) {
        val item = currentTask.items.find { it.taskItemId == taskItemId }
        persistQuantity(taskItemId, 0.0)
        appendHistory(if (item == null) {
            "Очистить"
        } else {
            "Очистить · ${item.productName}"
        })
        refreshLocalState()
    }

    /**
     * Removes every added entry with this code entirely rather than zeroing its count.
     */
    fun onClearAddedItem(addedItemCode: String) {
        val item = _uiState.value.addedItems.firstOrNull { it.addedItemCode == addedItemCode }
        persistAddedItems(
            _uiState.value.addedItems.filter { it.addedItemCode != addedItemCode }
        )
        appendHistory(
            if (item == null) {
                "Очистить добавленный товар"
            } else {
                "Очистить добавленный товар · ${item.productName}"
            }
        )
        refreshLocalState()
    }

    fun requestSync() {
        _uiState.update { state ->
            state.copy(confirmation = TaskConfirmation.SYNC)
        }
    }

    fun requestAccept() {
        _uiState.update { state ->
            state.copy(confirmation = TaskConfirmation.ACCEPT)
        }
    }

    fun requestCancel() {
        _uiState.update { state ->
            state.copy(confirmation = TaskConfirmation.CANCEL)
        }
    }

    /**
     * Compares required and counted quantities first, so the dialog can list what is still missing
     * before completion.
     */
    fun requestComplete() {
        val incompleteItems = getIncompleteItems()
        if (incompleteItems.isNotEmpty()) {
            _uiState.update { state ->
                state.copy(
                    confirmation = TaskConfirmation.COMPLETE_WITH_INCOMPLETE,
                    incompleteCompletionMessage = buildIncompleteTaskMessage(incompleteItems)
                )
            }
            return
        }

        _uiState.update { state ->
            state.copy(confirmation = TaskConfirmation.COMPLETE)
        }
    }

    /**
     * Also clears the typed comment and the missing-items text so the next dialog starts empty.
     */
    fun dismissConfirmation() {
        _uiState.update { state ->
            state.copy(
                confirmation = null,
                actionComment = "",
                incompleteCompletionMessage = null
            )
        }
    }

    fun updateActionComment(comment: String) {
        _uiState.update { state ->
            state.copy(actionComment = comment.take(MAX_ACTION_COMMENT_LENGTH))
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun dismissAddedItemsNotFoundMessage() {
        _uiState.update { state ->
            state.copy(addedItemsNotFoundMessage = null)
        }
    }

    fun dismissScanMessage() {
        _uiState.update { state ->
            state.copy(scanMessage = null)
        }
    }

    /**
     * Called by the screen after it has acted on the close and refresh flags, so they do not fire
     * again.
     */
    fun consumeCloseRequest() {
        _uiState.update { it.copy(shouldClose = false, shouldRefreshTasks = false, shouldOpenAcceptedTask = false) }
    }

    /**
     * Confirmation and comment are read before launching because the first state update inside
     * clears both; the isSubmitting check blocks a second submission while one is running.
     */
    fun confirmAction() {
        val confirmation = _uiState.value.confirmation ?: return
        if (_uiState.value.isSubmitting) {
            return
        }

        val comment = _uiState.value.actionComment.trim()
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    isSubmitting = true,
                    errorMessage = null,
                    confirmation = null,
                    incompleteCompletionMessage = null,
                    actionComment = ""
                )
            }

            when (confirmation) {
                TaskConfirmation.ACCEPT -> acceptTask()
                TaskConfirmation.SYNC -> syncTask()
                TaskConfirmation.CANCEL -> cancelTask(comment)
                TaskConfirmation.COMPLETE -> completeTask(comment)
                // The typed comment is not sent on this path; the server receives an empty string.
                TaskConfirmation.COMPLETE_WITH_INCOMPLETE -> completeTask("")
            }
        }
    }

    /**
     * Skipped while an action is submitting. On success the fresh snapshot is searched, then the
     * cache; if neither has the task, the current one is kept. Errors surface only when showError
     * is true.
     */
    fun refreshTask(showError: Boolean = false) {
        if (_uiState.value.isSubmitting) {
            return
        }

        viewModelScope.launch {
            when (val result = getTasksUseCase.refresh()) {
                is AppResult.Success -> {
                    val updatedTask = result.data.findTask(currentTask.externalId)
                        ?: getTasksUseCase.getCachedTask(currentTask.externalId)

                    if (updatedTask != null) {
                        currentTask = updatedTask
                        refreshLocalState()
                    }
                }

                is AppResult.Error -> {
                    if (showError) {
                        _uiState.update { it.copy(errorMessage = result.message) }
                    }
                }
            }
        }
    }

    /**
     * Sends the current counts without finishing the task; on success local progress is kept,
     * unlike cancel and complete.
     */
    private suspend fun syncTask() {
        val result = getTasksUseCase.syncTaskProgress(
            externalId = currentTask.externalId,
            items = buildProgressUpdates(),
            addedItems = buildAddedItems()
        )

        when (result) {
            is AppResult.Success -> {
                appendHistory("Частичная отправка")
                _uiState.update { state ->
                    state.copy(isSubmitting = false)
                }
                refreshLocalState()
            }

            is AppResult.Error -> handleTaskActionError(result)
        }
    }

    /**
     * Success only sets flags telling the screen to close, refresh the list and open the accepted
     * task; no history entry is written.
     */
    private suspend fun acceptTask() {
        when (val result = getTasksUseCase.acceptTask(currentTask.externalId)) {
            is AppResult.Success -> {
                _uiState.update { state ->
                    state.copy(isSubmitting = false, shouldClose = true, shouldRefreshTasks = true, shouldOpenAcceptedTask = true)
                }
            }

            is AppResult.Error -> handleTaskActionError(result)
        }
    }

    private suspend fun cancelTask(comment: String) {
        when (val result = getTasksUseCase.cancelTask(currentTask.externalId, comment)) {
            is AppResult.Success -> {
                // History is written before the stored progress for this task is cleared.
                appendHistory("Отказ")
                taskProgressStorage.clearProgress(currentTask.externalId)
                _uiState.update { state ->
                    state.copy(isSubmitting = false, shouldClose = true, shouldRefreshTasks = true)
                }
            }

            is AppResult.Error -> handleTaskActionError(result)
        }
    }

    /**
     * Success writes a history entry, clears stored progress and asks the screen to close and
     * refresh.
     */
    private suspend fun completeTask(comment: String) {
        when (
            val result = getTasksUseCase.completeTask(
                documentId = currentTask.externalId,
                items = buildProgressUpdates(),
                addedItems = buildAddedItems(),
                comment = comment
            )
        ) {
            is AppResult.Success -> {
                appendHistory("Завершение")
                taskProgressStorage.clearProgress(currentTask.externalId)
                _uiState.update { state ->
                    state.copy(isSubmitting = false, shouldClose = true, shouldRefreshTasks = true)
                }
            }

            is AppResult.Error -> handleTaskActionError(result)
        }
    }

    /**
     * Saved progress, if any, replaces the server's counts entirely; otherwise each item starts
     * from its server scannedQuantity.
     */
    private fun loadInitialQuantities(): Map<Int, Double> {
        val savedProgress = taskProgressStorage.getProgress(currentTask.externalId)
        if (savedProgress.isNotEmpty()) {
            return savedProgress
        }

        return currentTask.items.associate { item ->
            item.taskItemId to item.scannedQuantity
        }
    }

    private fun persistQuantity(taskItemId: Int, quantity: Double) {
        taskProgressStorage.setScannedQuantity(
            externalTaskId = currentTask.externalId,
            taskItemId = taskItemId,
            scannedQuantity = quantity
        )
    }

    private fun persistAddedItems(items: List<AddedTaskItem>) {
        taskProgressStorage.setAddedItems(
            externalTaskId = currentTask.externalId,
            items = items
        )
    }

    /**
     * Only the unknown-items status with a non-empty barcode list takes the removal path; any
     * other failure ends submission with the server message.
     */
    private fun handleTaskActionError(error: AppResult.Error) {
        if (
            error.status == ADDED_ITEMS_NOT_FOUND_STATUS &&
            error.addedItemsNotFound.isNotEmpty()
        ) {
            showAddedItemsNotFoundMessage(
                barcodes = error.addedItemsNotFound,
                serverMessage = error.message
            )
            return
        }

        _uiState.update { state ->
            state.copy(
                isSubmitting = false,
                errorMessage = error.message
            )
        }
    }

    private fun showAddedItemsNotFoundMessage(
        barcodes: List<String>,
        serverMessage: String
    ) {
        // Must run before the update below, because removal itself resets
        // addedItemsNotFoundMessage to null and would erase the message if called later.
        val normalizedBarcodes = removeAddedItemsNotFound(barcodes)
        _uiState.update { state ->
            state.copy(
                isSubmitting = false,
                errorMessage = null,
                addedItemsNotFoundMessage = buildAddedItemsNotFoundMessage(
                    serverMessage = serverMessage,
                    barcodes = normalizedBarcodes
                )
            )
        }
    }

    /**
     * Barcodes are trimmed and blanks dropped; matching against stored codes ignores case and
     * surrounding spaces, e.g. " ABC1 " removes a stored "abc1". Returns the trimmed barcodes in
     * their original case for display.
     */
    private fun removeAddedItemsNotFound(barcodes: List<String>): List<String> {
        val normalizedBarcodes = barcodes
            .map { it.trim() }
            .filter { it.isNotBlank() }
        val barcodesToRemove = normalizedBarcodes
            .map { it.lowercase() }
            .toSet()
        val currentAddedItems = _uiState.value.addedItems
        val removedItems = currentAddedItems.filter { item ->
            barcodesToRemove.contains(item.addedItemCode.trim().lowercase())
        }
        // The filtered list is written even when nothing matched, leaving storage unchanged in
        // that case.
        persistAddedItems(
            currentAddedItems.filter { item ->
                !barcodesToRemove.contains(item.addedItemCode.trim().lowercase())
            }
        )

        // A history entry is written only when at least one item was actually removed.
        if (removedItems.isNotEmpty()) {
            appendHistory(
                "Автоудаление товаров не из номенклатуры · " +
                    removedItems.joinToString { item -> item.addedItemCode }
            )
        }
        refreshLocalState()
        _uiState.update { state ->
            state.copy(
                isSubmitting = false,
                errorMessage = null,
                addedItemsNotFoundMessage = null
            )
        }
        return normalizedBarcodes
    }

    /**
     * Falls back to the given value when the local map has no entry for the id.
     */
    private fun currentQuantity(taskItemId: Int, fallback: Double): Double {
        return _uiState.value.itemQuantities[taskItemId] ?: fallback
    }

    /**
     * Lists only items still short of the required amount, e.g. 10 required and 7.5 counted gives
     * 2.5; items counted at or above the requirement and all added items are left out.
     */
    private fun getIncompleteItems(): List<Pair<String, Double>> {
        return currentTask.items.mapNotNull { item ->
            val missing = item.requiredQuantity - currentQuantity(item.taskItemId, item.scannedQuantity)
            if (missing > 0.0) {
                item.productName to missing
            } else {
                null
            }
        }
    }

    /**
     * Sends one entry per task item, using the local count or else the server's; stored ids that
     * are not in the task are not sent.
     */
    private fun buildProgressUpdates(): List<TaskProgressUpdate> {
        val quantities = _uiState.value.itemQuantities
        return currentTask.items.map { item ->
            TaskProgressUpdate(
                taskItemId = item.taskItemId,
                scannedQuantity = quantities[item.taskItemId] ?: item.scannedQuantity
            )
        }
    }

    private fun buildAddedItems(): List<AddedTaskItem> {
        return _uiState.value.addedItems
    }

    /**
     * Reloads counts, added items and history from storage for the current task. A non-empty saved
     * map replaces the server counts, so items missing from it rely on the fallbacks in
     * currentQuantity and buildProgressUpdates.
     */
    private fun refreshLocalState() {
        val savedProgress = taskProgressStorage.getProgress(currentTask.externalId)
        val quantities = if (savedProgress.isNotEmpty()) {
            savedProgress
        } else {
            currentTask.items.associate { item ->
                item.taskItemId to item.scannedQuantity
            }
        }

        _uiState.update { state ->
            state.copy(
                task = currentTask,
                itemQuantities = quantities,
                addedItems = taskProgressStorage.getAddedItems(currentTask.externalId),
                historyItems = taskProgressStorage.getHistory(currentTask.externalId)
            )
        }
    }

    /**
     * Writes only to storage; the entry appears in the UI after the next refreshLocalState.
     */
    private fun appendHistory(entry: String) {
        taskProgressStorage.appendHistory(currentTask.externalId, entry)
    }

    companion object {
        private const val NAME_LENGTH_LIMIT = 255
    }

    /**
     * Builds a TaskExecutionViewModel from the dependencies it holds, without consulting
     * modelClass.
     */
    class Factory(
        private val task: WarehouseTask,
        private val getTasksUseCase: GetTasksUseCase,
        private val taskProgressStorage: TaskProgressStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TaskExecutionViewModel(
                task = task,
                getTasksUseCase = getTasksUseCase,
                taskProgressStorage = taskProgressStorage
            ) as T
        }
    }
}
