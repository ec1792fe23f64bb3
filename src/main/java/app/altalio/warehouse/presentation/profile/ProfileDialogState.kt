/*
 * Holds the text and optional license details for a profile dialog, plus a flag to force logout.
 */
package app.altalio.warehouse.presentation.profile

/**
 * License fields default to null and forceLogout defaults to false, so callers must supply only
 * the title, message and confirm text.
 */
data class ProfileDialogState(
    val title: String,
    val message: String,
    val licenseStatus: String? = null,
    val activeUntil: String? = null,
    val licensePublicNumber: String? = null,
    val licenseName: String? = null,
    val confirmText: String,
    val forceLogout: Boolean = false,
)
