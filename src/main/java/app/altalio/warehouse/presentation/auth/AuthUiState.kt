/*
 * Immutable snapshot of the login screen: chosen auth type, typed credentials, loading and error
 * flags, and an optional license-picker dialog.
 */
package app.altalio.warehouse.presentation.auth

import app.altalio.warehouse.domain.model.AuthType

data class AuthUiState(
    val authType: AuthType = AuthType.BIN,
    val account: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val licenseSelectionDialogState: LicenseSelectionDialogState? = null,
)
