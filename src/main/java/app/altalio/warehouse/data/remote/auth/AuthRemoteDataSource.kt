/*
 * Thin pass-through over AuthApiService that exposes only the two login calls. It adds no error
 * handling and returns the raw Response.
 */
package app.altalio.warehouse.data.remote.auth

import retrofit2.Response

class AuthRemoteDataSource(
    private val authApiService: AuthApiService
) {

    suspend fun authorize(request: AuthRequestDto): Response<AuthResponseDto> {
        return authApiService.authorize(request)
    }

    suspend fun authorizeByToken(request: TokenLoginRequestDto): Response<AuthResponseDto> {
        return authApiService.authorizeByToken(request)
    }
}
