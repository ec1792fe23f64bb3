/*
 * Holds the current license state as plain values: a required active flag, title, message and
 * status, plus nullable ids, dates and token.
 */
package app.altalio.warehouse.domain.model

data class CurrentLicenseInfo(
    val isActive: Boolean,
    val title: String,
    val message: String,
    val activeUntil: String?,
    val licenseName: String?,
    val status: String,
    val userId: Int?,
    val licenseId: Int?,
    val licenseGuid: String?,
    val registrationDate: String?,
    val deviceToken: String?,
    val tokenExpiresAt: String?
)
