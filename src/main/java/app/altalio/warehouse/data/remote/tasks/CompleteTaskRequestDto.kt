/*
 * Has the same four fields as the cancel body; comment is non-nullable, so a string must be passed
 * even when there is nothing to say.
 */
package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

data class CompleteTaskRequestDto(
    @SerializedName("document_id") val documentId: String,
    @SerializedName("user_device_id") val userDeviceId: Int,
    @SerializedName("device_token") val deviceToken: String,
    @SerializedName("comment") val comment: String,
)
