/*
 * Gson model of the rename reply. Besides success, every field is nullable, so the echoed user id,
 * device name, device id and token may be absent.
 */
package app.altalio.warehouse.data.remote.user

import com.google.gson.annotations.SerializedName

data class UpdateDeviceNameResponseDto(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("status")
    val status: String?,

    @SerializedName("message")
    val message: String?,

    @SerializedName("user_id")
    val userId: Int?,

    @SerializedName("device_name")
    val deviceName: String?,

    @SerializedName("user_device_id")
    val userDeviceId: Int?,

    @SerializedName("device_token")
    val deviceToken: String?,
)
