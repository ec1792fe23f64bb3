/*
 * Pairs a task item id with its new scanned quantity, which may be fractional.
 */
package app.altalio.warehouse.domain.model

data class TaskProgressUpdate(
    val taskItemId: Int,
    val scannedQuantity: Double,
)
