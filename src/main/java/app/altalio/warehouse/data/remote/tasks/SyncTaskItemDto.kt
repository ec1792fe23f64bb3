/*
 * Holds the scanned quantity for one existing task item, keyed by its integer id, and fills the
 * items list of SyncTaskRequestDto.
 */
package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

data class SyncTaskItemDto(
    @SerializedName("task_item_id") val taskItemId: Int,
    @SerializedName("scanned_quantity") val scannedQuantity: Double,
)
