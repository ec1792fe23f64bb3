package app.altalio.warehouse.presentation.profile

/**
 * Display fields start as "—", while deviceId and profileName start empty and dialog starts
 * null.
 */
data class ProfileUiState(
    val isRefreshingLicense: Boolean = false,
    val isSavingProfileName: Boolean = false,
    val dialog: ProfileDialogState? = null,
    val deviceId: String = "",
    val profileName: String = "",
    val licenseNumber: String = "—",
    val registrationDate: String = "—",
    val licenseType: String = "—",
    val lastSyncDate: String = "—",
)
