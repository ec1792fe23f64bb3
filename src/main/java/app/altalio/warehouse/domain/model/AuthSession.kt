/*
 * Holds an authentication outcome: success flag, status and message, then user, device and license
 * ids and details, plus a device token, with all dates kept as nullable strings.
 */
package app.altalio.warehouse.domain.model

data class AuthSession(
    val success: Boolean,
    val status: String,
    val message: String,
    val userId: Int?,
    val userLicenseId: Int?,
    val userDeviceId: Int?,
    val licenseId: Int?,
    val licensePublicNumber: String?,
    val licenseName: String?,
    val licensePublicNumbers: List<String>,
    val dateRegistration: String?,
    val dateActivation: String?,
    val expiresAt: String?,
    val deviceToken: String?,
    val tokenExpiresAt: String?
)
