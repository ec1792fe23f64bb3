/*
 * Carries one sign-in's credentials and device id; licensePublicNumber defaults to null.
 */
package app.altalio.warehouse.domain.model

data class AuthRequest(
    val authType: AuthType,
    val account: String,
    val password: String,
    val deviceId: String,
    val licensePublicNumber: String? = null
)
