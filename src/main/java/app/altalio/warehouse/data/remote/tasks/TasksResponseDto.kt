/*
 * Gson model of a task list reply; beyond success and tasks it may carry a device id, token and
 * token expiry.
 */
package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

/**
 * Only success is declared non-null, so every other field, tasks included, must be null-checked.
 */
data class TasksResponseDto(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("status")
    val status: String?,

    @SerializedName("message")
    val message: String?,

    @SerializedName("tasks")
    val tasks: List<TaskDto>?,

    @SerializedName("user_device_id")
    val userDeviceId: Int?,

    @SerializedName("device_token")
    val deviceToken: String?,

    @SerializedName("token_expires_at")
    val tokenExpiresAt: String?,
)
