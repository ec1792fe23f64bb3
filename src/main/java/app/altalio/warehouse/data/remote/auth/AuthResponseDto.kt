/*
 * Holds the JSON body of an authentication reply, which Gson fills by matching each
 * @SerializedName key to a property; only success is non-nullable, so every other field may come
 * back null when its key is absent.
 */
package app.altalio.warehouse.data.remote.auth

import com.google.gson.annotations.SerializedName

/**
 * licensePublicNumber and licensePublicNumbers are separate keys, so either one can be null
 * independently of the other.
 */
data class AuthResponseDto(
    @SerializedName("success") val success: Boolean,
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("user_id") val userId: Int?,
    @SerializedName("user_license_id") val userLicenseId: Int?,
    @SerializedName("user_device_id") val userDeviceId: Int?,
    @SerializedName("license_id") val licenseId: Int?,
    @SerializedName("license_public_number") val licensePublicNumber: String?,
    @SerializedName("license_name") val licenseName: String?,
    @SerializedName("license_public_numbers") val licensePublicNumbers: List<String>?,
    @SerializedName("date_registration") val dateRegistration: String?,
    @SerializedName("date_activation") val dateActivation: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("device_token") val deviceToken: String?,
    @SerializedName("token_expires_at") val tokenExpiresAt: String?,
)
