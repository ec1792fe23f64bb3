/*
 * Request body pairing the device id and token with a Firebase messaging token; Gson writes all
 * three under snake_case keys.
 */
package app.altalio.warehouse.data.remote.auth

import com.google.gson.annotations.SerializedName

data class FirebaseTokenRequestDto(
    @SerializedName("user_device_id") val userDeviceId: Int,
    @SerializedName("device_token") val deviceToken: String,
    @SerializedName("firebase_messaging_token") val firebaseMessagingToken: String,
)
