package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

/**
 * Callers may omit comment and addedItems. The app's Gson serializes nulls, so a null comment is
 * sent as null.
 */
data class SyncTaskRequestDto(
    @SerializedName("document_id") val documentId: String,
    @SerializedName("user_device_id") val userDeviceId: Int,
    @SerializedName("device_token") val deviceToken: String,
    @SerializedName("comment") val comment: String? = null,
    @SerializedName("complete_task") val isComplete: Boolean,
    @SerializedName("items") val items: List<SyncTaskItemDto>,
    @SerializedName("added_items") val addedItems: List<AddedTaskItemDto> = emptyList(),
)
