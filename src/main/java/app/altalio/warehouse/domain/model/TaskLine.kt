/*
 * One task item: the required and scanned quantities, plus its barcodes.
 */
package app.altalio.warehouse.domain.model

data class TaskLine(
    val taskItemId: Int,
    val productName: String,
    val article: String,
    val requiredQuantity: Double,
    val scannedQuantity: Double,
    val barcodes: List<String>,
)
