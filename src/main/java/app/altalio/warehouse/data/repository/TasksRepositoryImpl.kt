/*
 * Loads warehouse tasks from the server, keeps an in-memory cache of available and own tasks, and
 * applies each server-confirmed action (accept, cancel, progress sync, completion) to that cache
 * locally so screens can read it without refetching. Every network method first reads the user
 * device ID and device token from storage, wraps one remote call in a 12-second timeout, and
 * passes the response to handleTasksResponse or handleTaskActionResponse. These handlers store the
 * device token returned by the server and run FirebaseMessagingTokenSyncer before they check the
 * body's success flag. The cache is bound to a session key built from stored license info, and a
 * different key clears it. Timeouts, IO failures and other exceptions become AppResult.Error,
 * while coroutine cancellation is rethrown.
 */
package app.altalio.warehouse.data.repository

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.core.storage.DeviceTokenStorage
import app.altalio.warehouse.data.remote.auth.AuthApiService
import app.altalio.warehouse.data.remote.auth.AuthorizedRequestDto
import app.altalio.warehouse.data.remote.tasks.AcceptTaskRequestDto
import app.altalio.warehouse.data.remote.tasks.AddedTaskItemDto
import app.altalio.warehouse.data.remote.tasks.CancelTaskRequestDto
import app.altalio.warehouse.data.remote.tasks.SyncTaskItemDto
import app.altalio.warehouse.data.remote.tasks.SyncTaskRequestDto
import app.altalio.warehouse.data.remote.tasks.TaskActionResponseDto
import app.altalio.warehouse.data.remote.tasks.TasksRemoteDataSource
import app.altalio.warehouse.data.remote.tasks.TasksResponseDto
import app.altalio.warehouse.data.remote.tasks.toDomain
import app.altalio.warehouse.domain.model.AddedTaskItem
import app.altalio.warehouse.domain.model.TaskProgressUpdate
import app.altalio.warehouse.domain.model.TaskSource
import app.altalio.warehouse.domain.model.TasksSnapshot
import app.altalio.warehouse.domain.model.WarehouseTask
import app.altalio.warehouse.domain.repository.TasksRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import retrofit2.Response
import java.io.IOException
import java.time.LocalDateTime

/**
 * The limit applies to each request separately, so refreshTasks, which makes two requests one
 * after the other, can take up to about 24 seconds.
 */
private const val TASKS_REQUEST_TIMEOUT_MS = 12_000L

class TasksRepositoryImpl(
    private val authApiService: AuthApiService,
    private val deviceTokenStorage: DeviceTokenStorage,
) : TasksRepository {

    /**
     * The data source is built here from the same AuthApiService, so it is not injected and cannot
     * be replaced separately.
     */
    private val remoteDataSource = TasksRemoteDataSource(authApiService)

    /**
     * Session key recorded at the last refresh where at least one list loaded. While it is null,
     * clearCacheIfSessionChanged never clears anything.
     */
    private var cachedSessionKey: String? = null
    /**
     * Both cached lists are only ever replaced with new lists and are never changed in place, so a
     * snapshot already handed out keeps its contents.
     */
    private var cachedAvailableTasks: List<WarehouseTask> = emptyList()
    private var cachedMyTasks: List<WarehouseTask> = emptyList()

    /**
     * Returns Error when either request fails, even though the list that did load has already been
     * cached and getCachedTasks can read it.
     */
    override suspend fun refreshTasks(): AppResult<TasksSnapshot> {
        val sessionKey = currentSessionKey()
        // Runs before the credential checks, so data from a previous license is dropped even when
        // this refresh returns early.
        clearCacheIfSessionChanged(sessionKey)

        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()
        // Missing credentials return before any network call, and the cache is left as it is apart
        // from the session check above.
        if (userDeviceId == null) {
            return AppResult.Error("ID пользовательского устройства не найден")
        }
        if (deviceToken.isNullOrBlank()) {
            return AppResult.Error("Токен устройства не найден")
        }

        return try {
            val request = AuthorizedRequestDto(userDeviceId, deviceToken)

            // Последовательно загружаем доступные и мои задания, затем обрабатываем ответы
            val availableResponse = withTimeout(TASKS_REQUEST_TIMEOUT_MS) {
                remoteDataSource.getAvailableTasks(request)
            }
            // The second request starts only after the first returns. A timeout or exception in
            // either one jumps to the catch blocks, so neither list is cached.
            val myTasksResponse = withTimeout(TASKS_REQUEST_TIMEOUT_MS) {
                remoteDataSource.getMyTasks(request)
            }

            // Each handler call also updates the stored device session, so the token from the
            // second response overwrites the one from the first.
            val availableResult =
                handleTasksResponse(availableResponse, TaskSource.AVAILABLE, "Не удалось получить доступные задания")
            val myResult =
                handleTasksResponse(myTasksResponse, TaskSource.MY, "Не удалось получить мои задания")

            // Обновляем кэш для каждого успешного результата независимо
            if (availableResult is AppResult.Success) {
                cachedAvailableTasks = availableResult.data
            }
            if (myResult is AppResult.Success) {
                cachedMyTasks = myResult.data
            }

            // Binds the cache to the current session only if something was actually loaded. If
            // both requests fail, the old key stays.
            if (availableResult is AppResult.Success || myResult is AppResult.Success) {
                cachedSessionKey = sessionKey
            }

            // Built from the cache rather than the fresh results, so a failed side keeps its
            // previous list, which is empty right after a session change.
            val snapshot = TasksSnapshot(
                availableTasks = cachedAvailableTasks,
                myTasks = cachedMyTasks,
            )

            // Если оба успешны — полный успех
            if (availableResult is AppResult.Success && myResult is AppResult.Success) {
                return AppResult.Success(snapshot)
            }

            // Иначе — возвращаем ошибку (но данные уже в кэше)
            when {
                // When both requests fail, only the available-tasks error is reported, and the
                // my-tasks error is dropped.
                availableResult is AppResult.Error -> AppResult.Error(
                    message = availableResult.message,
                    status = availableResult.status,
                )
                myResult is AppResult.Error -> AppResult.Error(
                    message = myResult.message,
                    status = myResult.status,
                )
                else -> AppResult.Success(snapshot)
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must stay above the CancellationException catch:
            // TimeoutCancellationException is a subclass of it and would otherwise be rethrown.
            AppResult.Error("Загрузка заданий заняла слишком много времени. Попробуйте ещё раз")
        } catch (e: CancellationException) {
            // Rethrowing keeps structured cancellation working, so a cancelled caller is not
            // handed an error result.
            throw e
        } catch (e: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (e: Exception) {
            // Any other exception reports its own message, or a generic text when the message is
            // null.
            AppResult.Error(e.message ?: "Произошла непредвиденная ошибка")
        }
    }

    /**
     * On success, moves the task from the cached available list to the front of the cached
     * my-tasks list. If the task is not cached, only the server state changes until the next
     * refresh.
     */
    override suspend fun acceptTask(documentId: String): AppResult<Unit> {
        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()
        if (userDeviceId == null) {
            return AppResult.Error("ID пользовательского устройства не найден")
        }
        if (deviceToken.isNullOrBlank()) {
            return AppResult.Error("Токен устройства не найден")
        }

        return try {
            // The timeout covers only the network call. The cache update and result mapping run
            // after it.
            withTimeout(TASKS_REQUEST_TIMEOUT_MS) {
                remoteDataSource.acceptTask(
                    AcceptTaskRequestDto(
                        documentId = documentId,
                        userDeviceId = userDeviceId,
                        deviceToken = deviceToken,
                    ),
                )
            }.let { response ->
                handleTaskActionResponse(response, "Не удалось принять задачу").let { result ->
                    if (result is AppResult.Success) {
                        // Переносим задачу в myTasks из кэша и отмечаем принятие
                        val task = cachedAvailableTasks.find { it.externalId == documentId }
                        // The local copy imitates the accepted state: the "Принят" status, this
                        // device's ID as a string, and acceptedAt set from LocalDateTime.now(),
                        // which has no time zone.
                        if (task != null) {
                            // Удаляем из доступных
                            cachedAvailableTasks = cachedAvailableTasks.filter { it.externalId != documentId }
                            // Добавляем в мои со статусом "Принят"
                            cachedMyTasks = listOf(
                                task.copy(
                                    status = "Принят",
                                    deviceId = userDeviceId.toString(),
                                    acceptedAt = LocalDateTime.now().toString(),
                                    source = TaskSource.MY,
                                )
                            ) + cachedMyTasks
                        }
                    }
                    result
                }
            }
        } catch (e: TimeoutCancellationException) {
            AppResult.Error("Принятие задачи заняло слишком много времени. Попробуйте ещё раз")
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (e: Exception) {
            AppResult.Error(e.message ?: "Произошла непредвиденная ошибка")
        }
    }

    /**
     * On success, removes the task from the cached my-tasks list and puts a reset copy at the
     * front of the available list.
     */
    override suspend fun cancelTask(documentId: String, comment: String): AppResult<Unit> {
        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()
        if (userDeviceId == null) {
            return AppResult.Error("ID пользовательского устройства не найден")
        }
        if (deviceToken.isNullOrBlank()) {
            return AppResult.Error("Токен устройства не найден")
        }

        return try {
            withTimeout(TASKS_REQUEST_TIMEOUT_MS) {
                remoteDataSource.cancelTask(
                    CancelTaskRequestDto(
                        documentId = documentId,
                        userDeviceId = userDeviceId,
                        deviceToken = deviceToken,
                        comment = comment,
                    ),
                )
            }.let { response ->
                handleTaskActionResponse(response, "Не удалось отменить задачу").let { result ->
                    if (result is AppResult.Success) {
                        // Переносим задачу в доступные из кэша
                        val task = cachedMyTasks.find { it.externalId == documentId }
                        // Removal runs even when the task was not found, in which case the filter
                        // leaves the list unchanged.
                        cachedMyTasks = cachedMyTasks.filter { it.externalId != documentId }
                        // Skips re-adding when the available list already holds this externalId,
                        // which avoids a duplicate entry, for example after a refresh that already
                        // returned it.
                        if (task != null && !cachedAvailableTasks.any { it.externalId == documentId }) {
                            cachedAvailableTasks = listOf(
                                task.copy(
                                    status = "Доступен",
                                    deviceId = null,
                                    acceptedAt = null,
                                    completedAt = null,
                                    source = TaskSource.AVAILABLE,
                                )
                            ) + cachedAvailableTasks
                        }
                    }
                    result
                }
            }
        } catch (e: TimeoutCancellationException) {
            AppResult.Error("Отмена задачи заняла слишком много времени. Попробуйте ещё раз")
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (e: Exception) {
            AppResult.Error(e.message ?: "Произошла непредвиденная ошибка")
        }
    }

    /**
     * Sends the current scanned quantities with isComplete = false. On success, only the
     * scannedQuantity of matching existing items in the cached task is updated. Added items are
     * sent but not put into the cache.
     */
    override suspend fun syncTaskProgress(
        externalId: String,
        items: List<TaskProgressUpdate>,
        addedItems: List<AddedTaskItem>,
    ): AppResult<Unit> {
        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()
        if (userDeviceId == null) {
            return AppResult.Error("ID пользовательского устройства не найден")
        }
        if (deviceToken.isNullOrBlank()) {
            return AppResult.Error("Токен устройства не найден")
        }

        return try {
            withTimeout(TASKS_REQUEST_TIMEOUT_MS) {
                remoteDataSource.syncTask(
                    SyncTaskRequestDto(
                        documentId = externalId,
                        userDeviceId = userDeviceId,
                        deviceToken = deviceToken,
                        isComplete = false,
                        items = items.map { SyncTaskItemDto(it.taskItemId, it.scannedQuantity) },
                        addedItems = addedItems.map { AddedTaskItemDto(it.addedItemCode, it.productName, it.scannedQuantity) },
                    ),
                )
            }.let { response ->
                handleTaskActionResponse(response, "Не удалось синхронизировать задачу").let { result ->
                    if (result is AppResult.Success) {
                        // Обновляем кэш позиций
                        cachedMyTasks = cachedMyTasks.map { task ->
                            if (task.externalId == externalId) {
                                task.copy(
                                    items = task.items.map { item ->
                                        val update = items.find { it.taskItemId == item.taskItemId }
                                        if (update != null) item.copy(scannedQuantity = update.scannedQuantity) else item
                                    },
                                )
                            } else task
                        }
                    }
                    result
                }
            }
        } catch (e: TimeoutCancellationException) {
            AppResult.Error("Синхронизация заняла слишком много времени. Попробуйте ещё раз")
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (e: Exception) {
            AppResult.Error(e.message ?: "Произошла непредвиденная ошибка")
        }
    }

    /**
     * Uses the same sync endpoint as syncTaskProgress but with isComplete = true and a comment. On
     * success, the task stays in my-tasks, marked "Завершен", with a local completedAt and updated
     * quantities.
     */
    override suspend fun completeTask(
        documentId: String,
        items: List<TaskProgressUpdate>,
        addedItems: List<AddedTaskItem>,
        comment: String,
    ): AppResult<Unit> {
        val userDeviceId = deviceTokenStorage.getUserDeviceId()
        val deviceToken = deviceTokenStorage.getDeviceToken()
        if (userDeviceId == null) {
            return AppResult.Error("ID пользовательского устройства не найден")
        }
        if (deviceToken.isNullOrBlank()) {
            return AppResult.Error("Токен устройства не найден")
        }

        return try {
            withTimeout(TASKS_REQUEST_TIMEOUT_MS) {
                remoteDataSource.syncTask(
                    SyncTaskRequestDto(
                        documentId = documentId,
                        userDeviceId = userDeviceId,
                        deviceToken = deviceToken,
                        comment = comment,
                        isComplete = true,
                        items = items.map { SyncTaskItemDto(it.taskItemId, it.scannedQuantity) },
                        addedItems = addedItems.map { AddedTaskItemDto(it.addedItemCode, it.productName, it.scannedQuantity) },
                    ),
                )
            }.let { response ->
                handleTaskActionResponse(response, "Не удалось завершить задачу").let { result ->
                    if (result is AppResult.Success) {
                        // Обновляем статус в кэше
                        cachedMyTasks = cachedMyTasks.map { task ->
                            if (task.externalId == documentId) {
                                // Only tasks already in the cached my-tasks list are updated. A
                                // task found only in the available list is left untouched.
                                task.copy(
                                    status = "Завершен",
                                    completedAt = LocalDateTime.now().toString(),
                                    items = task.items.map { item ->
                                        val update = items.find { it.taskItemId == item.taskItemId }
                                        if (update != null) item.copy(scannedQuantity = update.scannedQuantity) else item
                                    },
                                )
                            } else task
                        }
                    }
                    result
                }
            }
        } catch (e: TimeoutCancellationException) {
            AppResult.Error("Завершение задачи заняло слишком много времени. Попробуйте ещё раз")
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            AppResult.Error("Не удалось подключиться к серверу. Проверьте сеть и повторите попытку")
        } catch (e: Exception) {
            AppResult.Error(e.message ?: "Произошла непредвиденная ошибка")
        }
    }

    /**
     * The session check comes first, so after a license change this returns two empty lists
     * instead of the previous user's tasks.
     */
    override fun getCachedTasks(): TasksSnapshot {
        clearCacheIfSessionChanged(currentSessionKey())
        return TasksSnapshot(
            availableTasks = cachedAvailableTasks,
            myTasks = cachedMyTasks,
        )
    }

    /**
     * Available tasks are searched before own tasks, so if both lists hold the same externalId,
     * the available copy is returned.
     */
    override fun getCachedTask(taskId: String): WarehouseTask? {
        clearCacheIfSessionChanged(currentSessionKey())
        return (cachedAvailableTasks + cachedMyTasks).find { it.externalId == taskId }
    }

    /**
     * Also resets the session key, so the next successful refresh binds the cache to whatever
     * session is then current.
     */
    override fun clearCache() {
        cachedAvailableTasks = emptyList()
        cachedMyTasks = emptyList()
        cachedSessionKey = null
    }

    /**
     * Clears only when a key was recorded and differs. A current key of null, meaning no stored
     * userDeviceId, also counts as different and clears the cache.
     */
    private fun clearCacheIfSessionChanged(sessionKey: String?) {
        if (cachedSessionKey != null && cachedSessionKey != sessionKey) {
            clearCache()
        }
    }

    /**
     * Joins the non-null license fields with ":". For example, with userId and licensePublicNumber
     * null, the result is "userLicenseId:deviceId:licenseId". Returns null when userDeviceId is
     * missing.
     */
    private fun currentSessionKey(): String? {
        val license = deviceTokenStorage.getStoredLicenseInfo()
        val deviceId = license.userDeviceId ?: return null
        return listOfNotNull(
            license.userId,
            license.userLicenseId,
            deviceId,
            license.licenseId,
            license.licensePublicNumber,
        ).joinToString(":")
    }

    /**
     * An unsuccessful HTTP status or an empty body gives the fallback message with the HTTP code
     * as status. Otherwise, the null tasks field becomes an empty list, and each item is mapped to
     * a domain model tagged with the given source.
     */
    private suspend fun handleTasksResponse(
        response: Response<TasksResponseDto>,
        source: TaskSource,
        fallbackError: String,
    ): AppResult<List<WarehouseTask>> {
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            return AppResult.Error(fallbackError, response.code().toString())
        }

        // Runs before the success flag is checked, so even a response with success = false
        // refreshes the stored token and triggers the messaging-token sync.
        deviceTokenStorage.updateDeviceSession(body.deviceToken, body.tokenExpiresAt)
        FirebaseMessagingTokenSyncer.sync(authApiService, deviceTokenStorage)

        if (!body.success) {
            return AppResult.Error(body.message ?: fallbackError, body.status)
        }

        return AppResult.Success(body.tasks.orEmpty().toDomain(source))
    }

    /**
     * Same flow as handleTasksResponse, but a failed body also carries addedItemsNotFound, or an
     * empty list when the server sent none.
     */
    private suspend fun handleTaskActionResponse(
        response: Response<TaskActionResponseDto>,
        fallbackError: String,
    ): AppResult<Unit> {
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            return AppResult.Error(fallbackError, response.code().toString())
        }

        // Stores the token from the server before the success check, so later calls in this
        // repository read the newest token from storage.
        deviceTokenStorage.updateDeviceSession(body.deviceToken, body.tokenExpiresAt)
        FirebaseMessagingTokenSyncer.sync(authApiService, deviceTokenStorage)

        if (!body.success) {
            return AppResult.Error(
                message = body.message ?: fallbackError,
                status = body.status,
                addedItemsNotFound = body.addedItemsNotFound.orEmpty(),
            )
        }

        // Success carries no data. Callers apply their own cache changes only after seeing this
        // result.
        return AppResult.Success(Unit)
    }
}
