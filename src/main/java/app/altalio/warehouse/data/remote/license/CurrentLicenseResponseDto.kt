/*
 * Holds the license status reply as Gson reads it; every field is nullable, so a key missing from
 * the JSON becomes null instead of failing the parse.
 */
package app.altalio.warehouse.data.remote.license

import com.google.gson.annotations.SerializedName

/**
 * The expiry comes from expires_at or any of three alternate key names. Both status and
 * license_status are kept, because the mapper reads them, with message, when is_active is absent.
 */
data class CurrentLicenseResponseDto(
    @SerializedName("success")
    val success: Boolean?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("user_id")
    val userId: Int?,
    @SerializedName("license_id")
    val licenseId: Int?,
    @SerializedName("license_guid")
    val licenseGuid: String?,
    @SerializedName("is_active")
    val isActive: Boolean?,
    @SerializedName("license_name")
    val licenseName: String?,
    @SerializedName("registration_date")
    val registrationDate: String?,
    @SerializedName("device_token")
    val deviceToken: String?,
    @SerializedName("expires_at", alternate = ["active_until", "license_expires_at", "token_expires_at"])
    val expiresAt: String?,
    @SerializedName("license_status")
    val licenseStatus: String?,
)
