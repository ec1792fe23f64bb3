/*
 * Signs the user in either with submitted credentials or with the device id and token kept in
 * storage, and turns the reply into an AppResult<AuthSession>. Both paths send their Retrofit
 * response through handleAuthResponse, so success rules live in one place. On a full login it
 * writes the license data and device token to storage and then syncs the messaging token. The
 * token path reads the values that step writes. Network IOExceptions become a connection message,
 * and any other exception becomes its own message or a generic one.
 */
package app.altalio.warehouse.data.repository

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.core.storage.DeviceTokenStorage
import app.altalio.warehouse.data.remote.auth.AuthApiService
import app.altalio.warehouse.data.remote.auth.AuthRemoteDataSource
import app.altalio.warehouse.data.remote.auth.AuthResponseDto
import app.altalio.warehouse.data.remote.auth.TokenLoginRequestDto
import app.altalio.warehouse.data.remote.auth.toDomain
import app.altalio.warehouse.data.remote.auth.toDto
import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthSession
import app.altalio.warehouse.domain.repository.AuthRepository
import retrofit2.Response
import java.io.IOException

class AuthRepositoryImpl(
    private val authApiService: AuthApiService,
    private val deviceTokenStorage: DeviceTokenStorage
) : AuthRepository {
    private companion object {
        /**
         * Server status meaning the user must pick one of several licenses before a device token
         * is issued.
         */
        const val MULTIPLE_LICENSES_FOUND = "MULTIPLE_LICENSES_FOUND"
    }

    /**
     * Built from the same service that is later handed to the messaging-token sync.
     */
    private val remoteDataSource = AuthRemoteDataSource(authApiService)

    override suspend fun authorize(request: AuthRequest): AppResult<AuthSession> {
        return try {
            val response = remoteDataSource.authorize(request.toDto())
            handleAuthResponse(response)
        } catch (_: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (exception: Exception) {
            AppResult.Error(exception.message ?: "Произошла непредвиденная ошибка")
        }
    }

    override suspend fun authorizeByToken(): AppResult<AuthSession> {
        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()

        // Missing stored data fails here without any request: a null id, or a token that is null
        // or blank, such as "", each returns its own error.
        if (userDeviceId == null) {
            return AppResult.Error("ID пользовательского устройства не найден")
        }
        if (deviceToken.isNullOrBlank()) {
            return AppResult.Error("Токен устройства не найден")
        }

        return try {
            val response = remoteDataSource.authorizeByToken(
                TokenLoginRequestDto(
                    userDeviceId = userDeviceId,
                    deviceToken = deviceToken
                )
            )
            handleAuthResponse(response)
        } catch (_: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (exception: Exception) {
            AppResult.Error(exception.message ?: "Произошла непредвиденная ошибка")
        }
    }

    override fun hasSavedToken(): Boolean =
        deviceTokenStorage.hasDeviceToken()

    /**
     * For an HTTP failure the status is the numeric code as text, so a 401 gives "401".
     */
    private suspend fun handleAuthResponse(response: Response<AuthResponseDto>): AppResult<AuthSession> {
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            return AppResult.Error(
                message = "Сервер недоступен или вернул пустой ответ",
                status = response.code().toString()
            )
        }

        val domainSession = body.toDomain()

        val deviceToken = domainSession.deviceToken
        // A reply that is not successful, or has no usable token, is an error unless it reports
        // success, carries MULTIPLE_LICENSES_FOUND and lists at least one license number.
        if (!domainSession.success || deviceToken.isNullOrBlank()) {
            // Without a token the session is still usable when a license has to be chosen first
            if (
                domainSession.success &&
                domainSession.status == MULTIPLE_LICENSES_FOUND &&
                domainSession.licensePublicNumbers.isNotEmpty()
            ) {
                return AppResult.Success(domainSession)
            }

            // A blank server message falls back to a fixed text, while the server status is kept.
            return AppResult.Error(
                message = domainSession.message.ifBlank { "Не удалось выполнить авторизацию" },
                status = domainSession.status
            )
        }

        // Persisted only after a non-blank token is confirmed, and before the sync that receives
        // this storage.
        deviceTokenStorage.saveLicenseInfo(
            userId = domainSession.userId,
            userLicenseId = domainSession.userLicenseId,
            userDeviceId = domainSession.userDeviceId,
            licenseId = domainSession.licenseId,
            licensePublicNumber = domainSession.licensePublicNumber,
            licenseName = domainSession.licenseName,
            registrationDate = domainSession.dateRegistration,
            activationDate = domainSession.dateActivation,
            expiresAt = domainSession.expiresAt,
            deviceToken = domainSession.deviceToken,
            tokenExpiresAt = domainSession.tokenExpiresAt
        )
        FirebaseMessagingTokenSyncer.sync(
            authApiService = authApiService,
            deviceTokenStorage = deviceTokenStorage,
            logFailures = true
        )

        return AppResult.Success(domainSession)
    }
}
