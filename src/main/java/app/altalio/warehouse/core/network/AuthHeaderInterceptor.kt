package app.altalio.warehouse.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the API's Authorization header to every request of the main client. The token is a
 * placeholder, like the server-auth one; the device itself is identified by the request bodies.
 */
class AuthHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $API_TOKEN")
            .build()
        return chain.proceed(request)
    }

    private companion object {
        const val API_TOKEN = "YOUR_API_TOKEN"
    }
}
