/*
 * Non-suspending pass-through to LicenseRepository.getStoredLicenseInfo, callable outside a
 * coroutine, returning StoredLicenseInfo directly instead of an AppResult.
 */
package app.altalio.warehouse.domain.usecase.license

import app.altalio.warehouse.domain.model.StoredLicenseInfo
import app.altalio.warehouse.domain.repository.LicenseRepository

class GetStoredLicenseInfoUseCase(
    private val licenseRepository: LicenseRepository
) {
    operator fun invoke(): StoredLicenseInfo {
        return licenseRepository.getStoredLicenseInfo()
    }
}
