/*
 * Holds the profile screen state in a StateFlow, first filled from stored license info when the
 * ViewModel is built. refreshLicense and saveProfileName each check a busy flag and then launch in
 * viewModelScope. Inside, they set that flag, clear any dialog and call their use case. They then
 * write either the new fields or an error dialog back with copy, so the fields they do not touch
 * keep their values. dismissDialog only removes the dialog. Factory builds the ViewModel from the
 * three use cases.
 */
package app.altalio.warehouse.presentation.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.usecase.license.GetCurrentLicenseUseCase
import app.altalio.warehouse.domain.usecase.license.GetStoredLicenseInfoUseCase
import app.altalio.warehouse.domain.usecase.license.SaveProfileNameUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val getCurrentLicenseUseCase: GetCurrentLicenseUseCase,
    private val getStoredLicenseInfoUseCase: GetStoredLicenseInfoUseCase,
    private val saveProfileNameUseCase: SaveProfileNameUseCase
) : ViewModel() {

    /**
     * The stored info is read during construction, so the first collector already sees filled
     * fields before any refresh has run.
     */
    private val _uiState = MutableStateFlow(loadInitialState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    fun refreshLicense() {
        // While an earlier refresh still has the flag set, a new call returns without launching
        // anything.
        if (_uiState.value.isRefreshingLicense) return

        viewModelScope.launch {
            // The flag is raised and any open dialog cleared before the use case runs, so the
            // screen can show progress in place of a stale dialog.
            _uiState.update {
                it.copy(
                    isRefreshingLicense = true,
                    dialog = null
                )
            }

            when (val result = getCurrentLicenseUseCase()) {
                is AppResult.Success -> {
                    val status = result.data
                    // The stored info is read after the license call, so the profile fields take
                    // whatever the store holds once the call has finished.
                    val storedInfo = getStoredLicenseInfoUseCase()
                    _uiState.update {
                        // Here the license type comes from the fresh status, while the number,
                        // device id, name and registration date come from the store. An active
                        // license gets an empty message and a close button. An inactive one gets
                        // the status message, a note about signing out, and a sign-out button.
                        it.copy(
                            isRefreshingLicense = false,
                            dialog = ProfileDialogState(
                                title = status.title,
                                message = if (status.isActive) {
                                    ""
                                } else {
                                    "${status.message}\n\nПосле закрытия окна будет выполнен выход из аккаунта."
                                },
                                licenseStatus = if (status.isActive) "Активна" else "Неактивна",
                                activeUntil = status.activeUntil,
                                licensePublicNumber = storedInfo.licensePublicNumber,
                                licenseName = status.licenseName,
                                confirmText = if (status.isActive) "Закрыть" else "Выйти",
                                // An inactive license signs the user out once the dialog is closed
                                forceLogout = !status.isActive
                            ),
                            deviceId = storedInfo.userDeviceId?.toString().orEmpty(),
                            profileName = storedInfo.profileName.orEmpty(),
                            licenseNumber = storedInfo.licensePublicNumber.orDash(),
                            registrationDate = formatProfileDate(storedInfo.activationDate),
                            licenseType = status.licenseName.orDash(),
                            lastSyncDate = currentLastSync()
                        )
                    }
                }

                is AppResult.Error -> {
                    // On failure only the flag and dialog change. The profile fields keep their
                    // previous values, and no forceLogout is passed.
                    _uiState.update {
                        // Only the busy flag and the dialog are replaced, so the fields shown on
                        // screen stay as they were before the refresh.
                        it.copy(
                            isRefreshingLicense = false,
                            dialog = ProfileDialogState(
                                title = "Ошибка обновления лицензии",
                                message = result.message,
                                confirmText = "Понятно"
                            )
                        )
                    }
                }
            }
        }
    }

    fun dismissDialog() {
        // This leaves both busy flags alone, so dismissing a dialog does not cancel or unblock a
        // running request.
        _uiState.update { it.copy(dialog = null) }
    }

    fun saveProfileName(profileName: String) {
        // Surrounding whitespace is dropped, so "  abc " is saved as "abc", and input made only of
        // whitespace is rejected.
        val normalizedName = profileName.trim()
        if (normalizedName.isBlank() || _uiState.value.isSavingProfileName) return

        viewModelScope.launch {
            _uiState.update { it.copy(isSavingProfileName = true, dialog = null) }
            when (val result = saveProfileNameUseCase(normalizedName)) {
                is AppResult.Success -> {
                    _uiState.update {
                        // The name shown is the value the use case returns, not the text that was
                        // typed.
                        it.copy(
                            isSavingProfileName = false,
                            profileName = result.data
                        )
                    }
                }

                is AppResult.Error -> {
                    _uiState.update {
                        // On failure the name on screen keeps its old value, and an error dialog
                        // shows the use case's message.
                        it.copy(
                            isSavingProfileName = false,
                            dialog = ProfileDialogState(
                                title = "Не удалось сохранить имя",
                                message = result.message,
                                confirmText = "Понятно"
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Unlike a refresh, this takes the license type from the stored license name, because no fresh
     * status exists yet.
     */
    private fun loadInitialState(): ProfileUiState {
        val storedInfo = getStoredLicenseInfoUseCase()
        return ProfileUiState(
            deviceId = storedInfo.userDeviceId?.toString().orEmpty(),
            profileName = storedInfo.profileName.orEmpty(),
            licenseNumber = storedInfo.licensePublicNumber.orDash(),
            registrationDate = formatProfileDate(storedInfo.activationDate),
            licenseType = storedInfo.licenseName.orDash(),
            lastSyncDate = formatLastSyncDate(storedInfo.lastSyncedAt)
        )
    }

    /**
     * Each call reads the store again, so the time of the sync that just finished is picked up.
     */
    private fun currentLastSync(): String {
        val storedInfo = getStoredLicenseInfoUseCase()
        return formatLastSyncDate(storedInfo.lastSyncedAt)
    }

    class Factory(
        private val getCurrentLicenseUseCase: GetCurrentLicenseUseCase,
        private val getStoredLicenseInfoUseCase: GetStoredLicenseInfoUseCase,
        private val saveProfileNameUseCase: SaveProfileNameUseCase
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The model class is never checked, so this factory returns a ProfileViewModel for any
            // class it is asked for.
            @Suppress("UNCHECKED_CAST")
            return ProfileViewModel(
                getCurrentLicenseUseCase = getCurrentLicenseUseCase,
                getStoredLicenseInfoUseCase = getStoredLicenseInfoUseCase,
                saveProfileNameUseCase = saveProfileNameUseCase
            ) as T
        }
    }
}
