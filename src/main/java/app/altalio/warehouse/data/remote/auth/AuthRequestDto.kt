/*
 * Login request body. SerializedName ties each property to its snake_case JSON key, and the
 * license number is optional.
 */
package app.altalio.warehouse.data.remote.auth

import com.google.gson.annotations.SerializedName

data class AuthRequestDto(
    @SerializedName("auth_type") val authType: String,
    @SerializedName("account") val account: String,
    @SerializedName("password") val password: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("license_public_number") val licensePublicNumber: String? = null
)
