/*
 * Fetches the current license and renames the device through the auth API, using the device
 * session kept in DeviceTokenStorage. Both network methods follow the same order: read the stored
 * user device ID and token, call the server under a shared timeout, reject a failed or empty
 * response, write the returned data back into storage, and only then return Success. Each failure
 * becomes an AppResult.Error carrying a user-facing message, and the server status where one is
 * available.
 */
package app.altalio.warehouse.data.repository

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.core.storage.DeviceTokenStorage
import app.altalio.warehouse.data.remote.auth.AuthApiService
import app.altalio.warehouse.data.remote.auth.AuthorizedRequestDto
import app.altalio.warehouse.data.remote.license.LicenseRemoteDataSource
import app.altalio.warehouse.data.remote.license.toDomain
import app.altalio.warehouse.data.remote.user.UpdateDeviceNameRequestDto
import app.altalio.warehouse.domain.model.CurrentLicenseInfo
import app.altalio.warehouse.domain.model.StoredLicenseInfo
import app.altalio.warehouse.domain.repository.LicenseRepository

import java.io.IOException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Twelve seconds, shared by both calls. When it runs out, withTimeout throws
 * TimeoutCancellationException, which the catch blocks turn into a timeout message.
 */
private const val LICENSE_REQUEST_TIMEOUT_MS = 12_000L

class LicenseRepositoryImpl(
    private val authApiService: AuthApiService,
    private val deviceTokenStorage: DeviceTokenStorage
) : LicenseRepository {

    /**
     * Built over the same authApiService. The license request goes through this data source, while
     * the rename request calls authApiService directly.
     */
    private val remoteDataSource = LicenseRemoteDataSource(authApiService)

    override suspend fun getCurrentLicense(): AppResult<CurrentLicenseInfo> {
        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()

        // Both credentials are checked before any network call. A blank token counts the same as a
        // missing one, so no request is sent without a usable token.
        if (userDeviceId == null) {
            return AppResult.Error("ID пользовательского устройства не найден")
        }

        if (deviceToken.isNullOrBlank()) {
            return AppResult.Error("Токен устройства не найден")
        }

        return try {
            val response = withTimeout(LICENSE_REQUEST_TIMEOUT_MS) {
                remoteDataSource.getCurrentLicense(
                    AuthorizedRequestDto(
                        userDeviceId = userDeviceId,
                        deviceToken = deviceToken
                    )
                )
            }

            val responseBody = response.body()

            // A non-2xx code and a null body are handled alike. For example, a 401 response yields
            // status "401", and nothing is written to storage.
            if (!response.isSuccessful || responseBody == null) {
                return AppResult.Error(
                    message = "Не удалось получить данные лицензии",
                    status = response.code().toString()
                )
            }

            val licenseInfo = responseBody.toDomain()

            // Merges server data with values already stored on the device. The user license ID,
            // activation date and selected public number are kept from storage. The other fields,
            // including the new device token and its expiry, come from the response.
            deviceTokenStorage.saveLicenseInfo(
                userId = licenseInfo.userId,
                userLicenseId = deviceTokenStorage.getStoredLicenseInfo().userLicenseId,
                userDeviceId = userDeviceId,
                licenseId = licenseInfo.licenseId,
                licensePublicNumber = deviceTokenStorage.getSelectedLicensePublicNumber(),
                licenseName = licenseInfo.licenseName,
                registrationDate = licenseInfo.registrationDate,
                activationDate = deviceTokenStorage.getStoredLicenseInfo().activationDate,
                expiresAt = licenseInfo.activeUntil,
                deviceToken = licenseInfo.deviceToken,
                tokenExpiresAt = licenseInfo.tokenExpiresAt
            )

            AppResult.Success(licenseInfo)
        } catch (exception: TimeoutCancellationException) {
            AppResult.Error("Проверка лицензии заняла слишком много времени. Попробуйте ещё раз")
        } catch (exception: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (exception: Exception) {
            AppResult.Error(exception.message ?: "Произошла непредвиденная ошибка")
        }
    }

    /**
     * Reads local storage only; no request is made.
     */
    override fun getStoredLicenseInfo(): StoredLicenseInfo {
        return deviceTokenStorage.getStoredLicenseInfo()
    }

    override suspend fun saveProfileName(profileName: String): AppResult<String> {
        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()

        if (userDeviceId == null) {
            return AppResult.Error("ID пользовательского устройства не найден")
        }

        if (deviceToken.isNullOrBlank()) {
            return AppResult.Error("Токен устройства не найден")
        }

        return try {
            val response = withTimeout(LICENSE_REQUEST_TIMEOUT_MS) {
                authApiService.updateDeviceName(
                    UpdateDeviceNameRequestDto(
                        userDeviceId = userDeviceId,
                        deviceToken = deviceToken,
                        deviceName = profileName
                    )
                )
            }

            val responseBody = response.body()

            if (!response.isSuccessful || responseBody == null) {
                return AppResult.Error(
                    message = "Не удалось сохранить имя",
                    status = response.code().toString()
                )
            }

            // Runs before the success flag is checked. So a token returned in a body that reports
            // failure still replaces the stored one, and tokenExpiresAt is passed as null.
            deviceTokenStorage.updateDeviceSession(
                deviceToken = responseBody.deviceToken,
                tokenExpiresAt = null
            )

            // This is a failure reported inside an HTTP-successful body, separate from the HTTP
            // check above. Its message and status come from the body.
            if (!responseBody.success) {
                return AppResult.Error(
                    message = responseBody.message ?: "Не удалось сохранить имя",
                    status = responseBody.status
                )
            }

            // The server's name takes precedence. If the request was "Склад 1" and the body's
            // deviceName is null, "Склад 1" is saved and returned.
            val savedDeviceName = responseBody.deviceName ?: profileName
            deviceTokenStorage.saveProfileName(savedDeviceName)

            AppResult.Success(savedDeviceName)
        } catch (exception: TimeoutCancellationException) {
            AppResult.Error("Сохранение имени заняло слишком много времени. Попробуйте ещё раз")
        } catch (exception: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (exception: Exception) {
            AppResult.Error(exception.message ?: "Произошла непредвиденная ошибка")
        }
    }
}
