/*
 * Request body holding a document id plus the device id and token, mapped by Gson to snake_case
 * keys.
 */
package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

data class AcceptTaskRequestDto(
    @SerializedName("document_id") val documentId: String,
    @SerializedName("user_device_id") val userDeviceId: Int,
    @SerializedName("device_token") val deviceToken: String,
)
