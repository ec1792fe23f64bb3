/*
 * Request body with a device id and device token, using the same keys as AuthorizedRequestDto.
 */
package app.altalio.warehouse.data.remote.auth

import com.google.gson.annotations.SerializedName

data class TokenLoginRequestDto(
    @SerializedName("user_device_id") val userDeviceId: Int,
    @SerializedName("device_token") val deviceToken: String,
)
