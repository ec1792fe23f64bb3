/*
 * Immutable record of one added item, with a fractional scanned quantity.
 */
package app.altalio.warehouse.domain.model

data class AddedTaskItem(
    val addedItemCode: String,
    val productName: String,
    val scannedQuantity: Double
)
