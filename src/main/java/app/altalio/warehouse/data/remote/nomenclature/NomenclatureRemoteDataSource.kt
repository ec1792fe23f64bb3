/*
 * Sends an authorized request to AuthApiService.getNomenclature and returns the raw Retrofit
 * Response, leaving status and body checks to callers.
 */
package app.altalio.warehouse.data.remote.nomenclature

import app.altalio.warehouse.data.remote.auth.AuthApiService
import app.altalio.warehouse.data.remote.auth.AuthorizedRequestDto
import retrofit2.Response

class NomenclatureRemoteDataSource(
    private val authApiService: AuthApiService
) {
    suspend fun getNomenclature(request: AuthorizedRequestDto): Response<NomenclatureResponseDto> =
        authApiService.getNomenclature(request)
}
