/*
 * Holds the message, license numbers and current choice for a selection dialog.
 */
package app.altalio.warehouse.presentation.auth

data class LicenseSelectionDialogState(
    val message: String,
    val licensePublicNumbers: List<String>,
    val selectedLicensePublicNumber: String,
)
