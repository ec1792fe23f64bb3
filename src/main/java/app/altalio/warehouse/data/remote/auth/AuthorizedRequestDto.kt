/*
 * Request body carrying a user device id and device token, both non-nullable.
 */
package app.altalio.warehouse.data.remote.auth

import com.google.gson.annotations.SerializedName

data class AuthorizedRequestDto(
    @SerializedName("user_device_id") val userDeviceId: Int,
    @SerializedName("device_token") val deviceToken: String,
)
