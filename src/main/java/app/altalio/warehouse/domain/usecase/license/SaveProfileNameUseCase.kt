/*
 * Passes the profile name to LicenseRepository.saveProfileName without validation, so even a blank
 * name reaches the repository; the result carries a String.
 */
package app.altalio.warehouse.domain.usecase.license

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.repository.LicenseRepository

class SaveProfileNameUseCase(
    private val licenseRepository: LicenseRepository
) {
    suspend operator fun invoke(profileName: String): AppResult<String> {
        return licenseRepository.saveProfileName(profileName)
    }
}
