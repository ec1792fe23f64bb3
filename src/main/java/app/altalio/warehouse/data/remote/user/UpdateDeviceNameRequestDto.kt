/*
 * Gson body for renaming a device; all three fields are required and serialize under snake_case
 * keys.
 */
package app.altalio.warehouse.data.remote.user

import com.google.gson.annotations.SerializedName

data class UpdateDeviceNameRequestDto(
    @SerializedName("user_device_id")
    val userDeviceId: Int,

    @SerializedName("device_token")
    val deviceToken: String,

    @SerializedName("device_name")
    val deviceName: String,
)
