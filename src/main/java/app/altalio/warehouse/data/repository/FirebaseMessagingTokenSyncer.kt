/*
 * Pushes the device's push token to the server only when it is new for the current device, and
 * records success so that repeat calls cost nothing. Control runs from three storage reads,
 * through a duplicate check, to one network call whose outcome becomes an AppResult. Only the
 * server's explicit success writes the synced marker, so any failure is retried on the next call.
 */
package app.altalio.warehouse.data.repository

import android.util.Log
import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.core.storage.DeviceTokenStorage
import app.altalio.warehouse.data.remote.auth.AuthApiService
import app.altalio.warehouse.data.remote.auth.FirebaseTokenRequestDto

/**
 * Sends the stored Firebase messaging token with the device id and device token. A token the
 * server already accepted for this device is not sent again; without a token or a session there is
 * nothing to send and the result is a success.
 */
object FirebaseMessagingTokenSyncer {
    private const val TAG = "WarehousePush"

    suspend fun sync(
        authApiService: AuthApiService,
        deviceTokenStorage: DeviceTokenStorage,
        logFailures: Boolean = false,
    ): AppResult<Unit> {
        val firebaseToken = deviceTokenStorage.getFirebaseMessagingToken()
        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()
        if (firebaseToken.isNullOrBlank() || userDeviceId == null || deviceToken.isNullOrBlank()) {
            return AppResult.Success(Unit)
        }
        // The key joins the device id and the token, so a new device registration resends the same
        // token. For example, device 7 with token abc gives "7:abc".
        val syncedKey = "$userDeviceId:$firebaseToken"
        if (deviceTokenStorage.getSyncedFirebaseMessagingToken() == syncedKey) {
            return AppResult.Success(Unit)
        }

        val result = try {
            val response = authApiService.saveFirebaseMessagingToken(
                FirebaseTokenRequestDto(
                    userDeviceId = userDeviceId,
                    deviceToken = deviceToken,
                    firebaseMessagingToken = firebaseToken,
                )
            )
            val body = response.body()
            when {
                // An HTTP error or an empty body reports the status code as text, for example
                // "500".
                !response.isSuccessful || body == null ->
                    AppResult.Error("Не удалось отправить токен уведомлений", response.code().toString())
                !body.success ->
                    AppResult.Error(body.message ?: "Не удалось отправить токен уведомлений", body.status)
                else -> {
                    deviceTokenStorage.saveSyncedFirebaseMessagingToken(syncedKey)
                    AppResult.Success(Unit)
                }
            }
        } catch (exception: Exception) {
            AppResult.Error(exception.message ?: "Не удалось отправить токен уведомлений")
        }
        // Logging runs once, after the try, so it covers HTTP errors, server-reported failures and
        // thrown exceptions alike.
        if (logFailures && result is AppResult.Error) {
            Log.e(TAG, "Firebase messaging token sync failed: ${result.message}")
        }
        return result
    }
}
