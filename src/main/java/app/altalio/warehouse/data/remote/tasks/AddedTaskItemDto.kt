/*
 * An item added to a task, with its code, product name and scanned quantity; the quantity is a
 * Double, so it can be fractional.
 */
package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

data class AddedTaskItemDto(
    @SerializedName("added_item_code") val addedItemCode: String,
    @SerializedName("product_name") val productName: String,
    @SerializedName("scanned_quantity") val scannedQuantity: Double,
)
