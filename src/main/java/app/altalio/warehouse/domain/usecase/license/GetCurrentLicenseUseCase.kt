/*
 * Forwards invoke straight to LicenseRepository.getCurrentLicense with no checks, so its
 * AppResult, success or error, reaches the caller unchanged.
 */
package app.altalio.warehouse.domain.usecase.license

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.CurrentLicenseInfo
import app.altalio.warehouse.domain.repository.LicenseRepository

class GetCurrentLicenseUseCase(
    private val licenseRepository: LicenseRepository
) {
    suspend operator fun invoke(): AppResult<CurrentLicenseInfo> {
        return licenseRepository.getCurrentLicense()
    }
}
