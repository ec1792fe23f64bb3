/*
 * Carries the same document, device id and token fields as the accept body, plus a comment that is
 * non-null, so callers must always supply a string.
 */
package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

data class CancelTaskRequestDto(
    @SerializedName("document_id") val documentId: String,
    @SerializedName("user_device_id") val userDeviceId: Int,
    @SerializedName("device_token") val deviceToken: String,
    @SerializedName("comment") val comment: String,
)
