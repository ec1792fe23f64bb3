/*
 * A thin wrapper that fetches the current license through the auth API.
 */
package app.altalio.warehouse.data.remote.license

import app.altalio.warehouse.data.remote.auth.AuthApiService
import app.altalio.warehouse.data.remote.auth.AuthorizedRequestDto
import retrofit2.Response

class LicenseRemoteDataSource(
    private val authApiService: AuthApiService,
) {
    /**
     * The caller must check the HTTP status and a possibly null body.
     */
    suspend fun getCurrentLicense(request: AuthorizedRequestDto): Response<CurrentLicenseResponseDto> {
        return authApiService.getCurrentLicense(request)
    }
}
