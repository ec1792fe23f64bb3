/*
 * Holds one immutable snapshot of the task execution screen: the task, progress loaded from local
 * storage, pending dialog inputs, one-off messages and the navigation flags the screen reads and
 * then clears.
 */
package app.altalio.warehouse.presentation.currentTask

import app.altalio.warehouse.domain.model.AddedTaskItem
import app.altalio.warehouse.domain.model.WarehouseTask

/**
 * Each nullable message or barcode field being non-null means a dialog or notice is showing; null
 * means hidden.
 */
data class TaskExecutionUiState(
    val task: WarehouseTask,
    val itemQuantities: Map<Int, Double>,
    val addedItems: List<AddedTaskItem>,
    val historyItems: List<String>,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val addedItemsNotFoundMessage: String? = null,
    val scanMessage: String? = null,
    val unknownBarcodeToAdd: String? = null,
    val addItemNameBarcode: String? = null,
    val addItemNameInput: String = "",
    val incompleteCompletionMessage: String? = null,
    val confirmation: TaskConfirmation? = null,
    val actionComment: String = "",
    val shouldClose: Boolean = false,
    val shouldRefreshTasks: Boolean = false,
    val shouldOpenAcceptedTask: Boolean = false,
)
