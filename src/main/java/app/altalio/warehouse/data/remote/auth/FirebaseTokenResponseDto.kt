/*
 * Reply body with a required success flag; Gson leaves the nullable status, message and device id
 * null when their keys are missing.
 */
package app.altalio.warehouse.data.remote.auth

import com.google.gson.annotations.SerializedName

data class FirebaseTokenResponseDto(
    @SerializedName("success") val success: Boolean,
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("user_device_id") val userDeviceId: Int?,
)
