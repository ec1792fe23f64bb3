/*
 * Contract for license data: a suspend fetch of the current license and a profile-name save, both
 * in AppResult, plus a plain synchronous read of stored info.
 */
package app.altalio.warehouse.domain.repository

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.CurrentLicenseInfo
import app.altalio.warehouse.domain.model.StoredLicenseInfo

interface LicenseRepository {
    suspend fun getCurrentLicense(): AppResult<CurrentLicenseInfo>
    suspend fun saveProfileName(profileName: String): AppResult<String>
    fun getStoredLicenseInfo(): StoredLicenseInfo
}
