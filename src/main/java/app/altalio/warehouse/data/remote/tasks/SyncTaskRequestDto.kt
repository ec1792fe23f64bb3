package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

/**
 * Callers may omit comment and addedItems. Under Gson's default settings, a null comment is left
 * out of the JSON.
 */
data class SyncTaskRequestDto(
    @SerializedName("document_id") val documentId: String,
    @SerializedName("user_device_id") val deviceId: Int,
    @SerializedName("device_token") val deviceToken: String,
    @SerializedName("comment") val comment: String? = null,
    @SerializedName("complete_task") val isComplete: Boolean,
    @SerializedName("items") val items: List<SyncTaskItemDto>,
    @SerializedName("added_items") val addedItems: List<AddedTaskItemDto> = emptyList(),
)
