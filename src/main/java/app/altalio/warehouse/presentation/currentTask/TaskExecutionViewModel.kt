package app.altalio.warehouse.presentation.currentTask

import app.altalio.warehouse.domain.model.TasksSnapshot
import app.altalio.warehouse.domain.model.WarehouseTask

private const val ADDED_ITEMS_NOT_FOUND_STATUS = "ADDED_ITEMS_NOT_FOUND"
private const val MAX_ACTION_COMMENT_LENGTH = 255

internal fun TasksSnapshot.findTask(taskId: String): WarehouseTask? {
    // Available tasks are searched first, so a duplicate externalId resolves to that copy.
    return (availableTasks + myTasks)
        .firstOrNull { it.externalId == taskId }
}

internal fun formatQuantity(value: Double): String {
    // Whole values print without decimals (3.0 → "3"); others get two, in the default locale (2.5
    // → "2.50").
    return if (value % 1.0 == 0.0) value.toInt().toString() else "%.2f".format(value)
}

internal fun buildIncompleteTaskMessage(items: List<Pair<String, Double>>): String {
    return "В задании остались неотсканированные товары:\n" +
        items.joinToString("\n") { (name, quantityLeft) ->
            "• " + name + ": осталось " + formatQuantity(quantityLeft) + " шт"
        }
}

internal fun buildAddedItemsNotFoundMessage(serverMessage: String, barcodes: List<String>): String {
    return serverMessage +
        ".\n\nЭти товары отсутствуют в номенклатуре и автоматически удалены из задачи:\n" +
        barcodes.joinToString("\n") { barcode -> "• " + barcode }
}
