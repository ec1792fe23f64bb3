/*
 * Describes one task sent by the server, with its lines nested as TaskLineDto; Gson maps each JSON
 * key to a field, and an absent key leaves that field null.
 */
package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

data class TaskDto(
    @SerializedName(value = "external_id", alternate = ["document_id"])
    val externalId: String?,
    @SerializedName("task_id") val taskId: Int?,
    @SerializedName("title") val title: String?,
    @SerializedName("document_type") val documentType: String?,
    @SerializedName("comment") val comment: String?,
    @SerializedName("status") val status: String?,
    @SerializedName(value = "device_id", alternate = ["user_device_id"])
    val deviceId: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("accepted_at") val acceptedAt: String?,
    @SerializedName("completed_at") val completedAt: String?,
    @SerializedName("items") val items: List<TaskLineDto>?,
)
