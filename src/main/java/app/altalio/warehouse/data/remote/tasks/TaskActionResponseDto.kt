/*
 * Holds the server's reply to an action on a task, read from JSON by Gson through the
 * SerializedName keys, with every field but success nullable.
 */
package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

data class TaskActionResponseDto(
    @SerializedName("success") val success: Boolean,
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("task_id") val taskId: Int? = null,
    @SerializedName("document_id") val documentId: String? = null,
    @SerializedName("user_device_id") val userDeviceId: Int? = null,
    @SerializedName("updated_items") val updatedItems: Int? = null,
    @SerializedName("completed") val completed: Boolean? = null,
    @SerializedName("added_items_not_found") val addedItemsNotFound: List<String>? = null,
    @SerializedName("device_token") val deviceToken: String?,
    @SerializedName("token_expires_at") val tokenExpiresAt: String?,
)
