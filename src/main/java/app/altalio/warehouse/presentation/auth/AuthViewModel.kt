/*
 * Drives the login screen by holding one AuthUiState in a StateFlow that the UI observes and
 * changes through the update methods. A login, whether direct or after picking a license, builds
 * an AuthRequest from the current state and runs the user authorization use case in
 * viewModelScope. A MULTIPLE_LICENSES_FOUND reply opens the license dialog instead of finishing.
 * Confirming a choice saves it in device storage and repeats the request with that license. Token
 * login is attempted at most once per instance and reports success only through the callback, and
 * the nested Factory supplies the three dependencies.
 */
package app.altalio.warehouse.presentation.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.core.storage.DeviceTokenStorage
import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthType
import app.altalio.warehouse.domain.usecase.auth.AuthorizeByTokenUseCase
import app.altalio.warehouse.domain.usecase.auth.AuthorizeUserUseCase

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AuthViewModel(
    private val authorizeUserUseCase: AuthorizeUserUseCase,
    private val authorizeByTokenUseCase: AuthorizeByTokenUseCase,
    private val deviceTokenStorage: DeviceTokenStorage,
) : ViewModel() {
    /**
     * Status value in the authorization reply meaning the account has several licenses and one
     * must be chosen.
     */
    private companion object {
        const val MULTIPLE_LICENSES_FOUND = "MULTIPLE_LICENSES_FOUND"
    }

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()
    /**
     * Set before the token request starts, so later calls to tryLoginByToken return at once
     * whether that attempt succeeded, failed or was never possible.
     */
    private var tokenLoginAttempted = false

    fun updateAuthType(authType: AuthType) {
        // Clears the account because its value belongs to the previous auth type; the password is
        // kept.
        _uiState.update { it.copy(authType = authType, account = "", errorMessage = null) }
    }

    fun updateAccount(value: String) {
        // Any edit hides the last error message.
        _uiState.update { it.copy(account = value, errorMessage = null) }
    }

    fun updatePassword(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun login(
        deviceId: String,
        onLoginSuccess: () -> Unit,
    ) {
        performLogin(
            deviceId = deviceId,
            onLoginSuccess = onLoginSuccess,
            licensePublicNumber = null,
        )
    }

    /**
     * The ?. leaves state unchanged when no dialog is open, so a stray selection cannot create
     * one.
     */
    fun updateSelectedLicensePublicNumber(value: String) {
        _uiState.update { state ->
            state.copy(
                licenseSelectionDialogState = state.licenseSelectionDialogState?.copy(
                    selectedLicensePublicNumber = value,
                ),
            )
        }
    }

    fun confirmSelectedLicense(
        deviceId: String,
        onLoginSuccess: () -> Unit,
    ) {
        // A missing dialog or empty selection gives an empty string, and the blank check below
        // then ignores the confirm.
        val selectedLicense = uiState.value.licenseSelectionDialogState?.selectedLicensePublicNumber.orEmpty()
        if (selectedLicense.isBlank()) return
        // Saved before the request so the next MULTIPLE_LICENSES_FOUND reply can preselect it,
        // even if this login fails.
        deviceTokenStorage.saveSelectedLicensePublicNumber(selectedLicense)
        performLogin(
            deviceId = deviceId,
            onLoginSuccess = onLoginSuccess,
            licensePublicNumber = selectedLicense,
        )
    }

    fun dismissLicenseSelection() {
        _uiState.update { it.copy(licenseSelectionDialogState = null) }
    }

    private fun performLogin(
        deviceId: String,
        onLoginSuccess: () -> Unit,
        licensePublicNumber: String?,
    ) {
        viewModelScope.launch {
            // Closing the dialog here also hides it while the retry with a chosen license runs.
            _uiState.update { it.copy(isLoading = true, errorMessage = null, licenseSelectionDialogState = null) }
            // Snapshot taken after the update, so the request uses the credentials present when
            // the coroutine starts.
            val currentState = uiState.value

            // A null licensePublicNumber leaves the choice to the server; the confirm path passes
            // the chosen number.
            when (
                val result =
                    authorizeUserUseCase(
                        AuthRequest(
                            authType = currentState.authType,
                            account = currentState.account.trim(),
                            password = currentState.password,
                            deviceId = deviceId,
                            licensePublicNumber = licensePublicNumber,
                        ),
                    )
            ) {
                is AppResult.Success -> {
                    // Both conditions are needed: a multiple-license status with an empty list
                    // falls through to the success branch and calls onLoginSuccess.
                    if (
                        result.data.status == MULTIPLE_LICENSES_FOUND &&
                        result.data.licensePublicNumbers.isNotEmpty()
                    ) {
                        // Prefer the previously saved license if the server still offers it
                        val selectedFromStorage = deviceTokenStorage.getSelectedLicensePublicNumber()
                            ?.takeIf { it in result.data.licensePublicNumbers }
                        // Example: stored "B" with offered ["A","B"] preselects "B"; stored "C" is
                        // dropped by takeIf and "A" is preselected.
                        val selectedLicense = selectedFromStorage ?: result.data.licensePublicNumbers.first()
                        _uiState.update {
                            // The server message is cut at the fixed marker, trimmed and given
                            // exactly one final period, e.g. "Found 2 licenses. <marker>..."
                            // becomes "Found 2 licenses."; without the marker the whole message is
                            // kept, and if nothing remains a fixed fallback text is shown.
                            it.copy(
                                isLoading = false,
                                licenseSelectionDialogState = LicenseSelectionDialogState(
                                    message = result.data.message
                                        .substringBefore("Выберите license_public_number")
                                        .trim()
                                        .removeSuffix(".")
                                        .let { text ->
                                            if (text.isBlank()) {
                                                "У пользователя найдено несколько активных лицензий. Выберите лицензию"
                                            } else {
                                                "$text."
                                            }
                                        },
                                    licensePublicNumbers = result.data.licensePublicNumbers,
                                    selectedLicensePublicNumber = selectedLicense,
                                ),
                            )
                        }
                    } else {
                        // isLoading is cleared before the callback so the state is final when the
                        // UI navigates.
                        _uiState.update { it.copy(isLoading = false) }
                        onLoginSuccess()
                    }
                }

                is AppResult.Error -> {
                    // The error text comes straight from AppResult.Error; the dialog stays closed
                    // because it was cleared at the start.
                    _uiState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }

    fun tryLoginByToken(onLoginSuccess: () -> Unit) {
        if (tokenLoginAttempted) return
        // No saved token: mark the attempt done without touching loading state, leaving the form
        // for manual login.
        if (!authorizeByTokenUseCase.hasSavedToken()) {
            tokenLoginAttempted = true
            return
        }
        tokenLoginAttempted = true

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // The result payload is unused; only success or failure matters.
            when (authorizeByTokenUseCase()) {
                is AppResult.Success -> {
                    _uiState.update { it.copy(isLoading = false) }
                    onLoginSuccess()
                }

                is AppResult.Error -> {
                    // A failed token login sets no error message, so the user just sees the form.
                    _uiState.update { it.copy(isLoading = false) }
                }
            }
        }
    }

    class Factory(
        private val authorizeUserUseCase: AuthorizeUserUseCase,
        private val authorizeByTokenUseCase: AuthorizeByTokenUseCase,
        private val deviceTokenStorage: DeviceTokenStorage,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not checked; the result is always an AuthViewModel cast to T, which the
         * unchecked-cast suppression covers.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AuthViewModel(
                authorizeUserUseCase = authorizeUserUseCase,
                authorizeByTokenUseCase = authorizeByTokenUseCase,
                deviceTokenStorage = deviceTokenStorage,
            ) as T
        }
    }
}
