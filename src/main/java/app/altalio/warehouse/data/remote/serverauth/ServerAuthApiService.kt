/*
 * Sends the given Authorization header as a GET to altalio/auth/; HTTP errors come back inside
 * Response rather than being thrown.
 */
package app.altalio.warehouse.data.remote.serverauth

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface ServerAuthApiService {
    @GET("altalio/auth/")
    suspend fun checkAuth(
        @Header("Authorization") authorization: String,
    ): Response<ServerAuthResponseDto>
}
