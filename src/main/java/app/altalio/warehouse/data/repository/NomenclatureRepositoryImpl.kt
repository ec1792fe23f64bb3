/*
 * Loads the nomenclature list from the server with the stored user-device ID and device token, and
 * keeps the last loaded list in memory. refreshNomenclature checks both credentials first, then
 * sends the request under a timeout and turns each kind of failure into an AppResult.Error. Only a
 * fully successful response replaces the list that getCachedNomenclature returns.
 */
package app.altalio.warehouse.data.repository

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.core.storage.DeviceTokenStorage
import app.altalio.warehouse.data.remote.auth.AuthApiService
import app.altalio.warehouse.data.remote.auth.AuthorizedRequestDto
import app.altalio.warehouse.data.remote.nomenclature.NomenclatureRemoteDataSource
import app.altalio.warehouse.data.remote.nomenclature.toDomain
import app.altalio.warehouse.domain.model.NomenclatureItem
import app.altalio.warehouse.domain.repository.NomenclatureRepository

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * 12_000 ms gives each request twelve seconds before withTimeout cancels it.
 */
private const val NOMENCLATURE_REQUEST_TIMEOUT_MS = 12_000L

class NomenclatureRepositoryImpl(
    authApiService: AuthApiService,
    private val deviceTokenStorage: DeviceTokenStorage,
) : NomenclatureRepository {
    private val remoteDataSource = NomenclatureRemoteDataSource(authApiService)

    /**
     * Stays empty until a refresh succeeds, and a failed refresh leaves the previous list in
     * place.
     */
    private var cachedItems: List<NomenclatureItem> = emptyList()

    override suspend fun refreshNomenclature(): AppResult<List<NomenclatureItem>> {
        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()

        // A missing ID or a null or blank token returns an error before any network call is made.
        if (userDeviceId == null) {
            return AppResult.Error("ID пользовательского устройства не найден")
        }

        if (deviceToken.isNullOrBlank()) {
            return AppResult.Error("Токен устройства не найден")
        }

        return try {
            val response = withTimeout(NOMENCLATURE_REQUEST_TIMEOUT_MS) {
                remoteDataSource.getNomenclature(
                    AuthorizedRequestDto(
                        userDeviceId = userDeviceId,
                        deviceToken = deviceToken,
                    )
                )
            }

            val body = response.body()

            // A non-2xx code or a missing body reports the HTTP code as the status, so a 500
            // response gives status "500".
            if (!response.isSuccessful || body == null) {
                return AppResult.Error(
                    message = "Не удалось получить номенклатуру",
                    status = response.code().toString(),
                )
            }

            // A 2xx response can still carry success = false, so the server's own message and
            // status are passed on, with a fixed message used when none is given.
            if (!body.success) {
                return AppResult.Error(
                    message = body.message ?: "Не удалось получить номенклатуру",
                    status = body.status,
                )
            }

            val items = body.toDomain()
            cachedItems = items

            AppResult.Success(items)
        } catch (_: TimeoutCancellationException) {
            AppResult.Error("Загрузка номенклатуры заняла слишком много времени. Попробуйте ещё раз")
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (exception: Exception) {
            AppResult.Error(exception.message ?: "Произошла непредвиденная ошибка")
        }
    }

    override fun getCachedNomenclature(): List<NomenclatureItem> {
        return cachedItems
    }
}
