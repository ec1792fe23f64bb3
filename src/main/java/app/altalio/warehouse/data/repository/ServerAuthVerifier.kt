/*
 * Asks a remote endpoint whether the app is allowed to run, at most once per interval unless the
 * call is forced. verifyIfNeeded compares the current time with the last successful check saved in
 * storage and either skips the call or maps the response to a ServerAuthCheckResult. Only an
 * Allowed result updates the stored time, so a blocked or failed check is repeated on the next
 * call.
 */
package app.altalio.warehouse.data.repository

import android.util.Log

import app.altalio.warehouse.core.storage.ServerAuthCheckStorage
import app.altalio.warehouse.data.remote.serverauth.ServerAuthApiService

import java.io.IOException

class ServerAuthVerifier(
    private val apiService: ServerAuthApiService,
    private val storage: ServerAuthCheckStorage,
) {
    suspend fun verifyIfNeeded(
        force: Boolean = false,
    ): ServerAuthCheckResult {
        val now = System.currentTimeMillis()
        val lastSuccessfulCheckAt = storage.getLastSuccessfulCheckAt()

        // A success 23 hours ago is still inside CHECK_INTERVAL_MS, so the call is skipped unless
        // force is true.
        if (!force && now - lastSuccessfulCheckAt < CHECK_INTERVAL_MS) {
            return ServerAuthCheckResult.Skipped
        }

        return try {
            val response = apiService.checkAuth(
                authorization = "Bearer $SERVER_AUTH_TOKEN"
            )

            val body = response.body()
            val errorBody = response.errorBody()?.string()

            Log.d(
                TAG,
                "Acme auth check response: " +
                    "code=${response.code()}, " +
                    "message=${response.message()}, " +
                    "body=$body, " +
                    "errorBody=$errorBody",
            )

            when {
                // Allowed needs both a 2xx code and auth == 1. auth == 0 gives Blocked whatever
                // the code is, and any other value or a missing body gives Failed.
                response.isSuccessful && body?.auth == 1 -> {
                    storage.saveLastSuccessfulCheckAt(now)
                    ServerAuthCheckResult.Allowed
                }

                body?.auth == 0 -> {
                    ServerAuthCheckResult.Blocked
                }

                else -> {
                    ServerAuthCheckResult.Failed
                }
            }
        } catch (exception: IOException) {
            Log.d(TAG, "Acme auth check failed", exception)
            ServerAuthCheckResult.Failed
        } catch (exception: Exception) {
            Log.d(TAG, "Acme auth check failed", exception)
            ServerAuthCheckResult.Failed
        }
    }

    companion object {
        private const val TAG = "ServerAuthVerifier"

        private const val SERVER_AUTH_TOKEN = "YOUR_SERVER_AUTH_TOKEN"

        /**
         * 24 часа.
         */
        private const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L
    }
}
