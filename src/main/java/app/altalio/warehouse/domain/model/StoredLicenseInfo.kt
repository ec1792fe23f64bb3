/*
 * License record in which every field is nullable and defaults to null, so it can be built from
 * any subset of values.
 */
package app.altalio.warehouse.domain.model

/**
 * StoredLicenseInfo() with no arguments gives an all-null record; expiresAt and lastSyncedAt stay
 * strings.
 */
data class StoredLicenseInfo(
    val userId: Int? = null,
    val userLicenseId: Int? = null,
    val userDeviceId: Int? = null,
    val profileName: String? = null,
    val licenseId: Int? = null,
    val licensePublicNumber: String? = null,
    val licenseName: String? = null,
    val registrationDate: String? = null,
    val activationDate: String? = null,
    val expiresAt: String? = null,
    val deviceToken: String? = null,
    val tokenExpiresAt: String? = null,
    val lastSyncedAt: String? = null
)
