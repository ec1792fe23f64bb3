/*
 * Forwards task requests to AuthApiService with no logic of its own. Each suspend method passes
 * its request object through as given and returns the raw Retrofit Response. Callers must check
 * the HTTP status and read or null-check the body themselves, since nothing here unwraps, retries
 * or maps errors.
 */
package app.altalio.warehouse.data.remote.tasks

import app.altalio.warehouse.data.remote.auth.AuthApiService
import app.altalio.warehouse.data.remote.auth.AuthorizedRequestDto
import retrofit2.Response

class TasksRemoteDataSource(
    private val authApiService: AuthApiService,
) {
    suspend fun getMyTasks(
        request: AuthorizedRequestDto,
    ): Response<TasksResponseDto> {
        return authApiService.getMyTasks(request)
    }

    suspend fun getAvailableTasks(
        request: AuthorizedRequestDto,
    ): Response<TasksResponseDto> {
        return authApiService.getAvailableTasks(request)
    }

    /**
     * Sync, accept, complete and cancel each take their own request type but share
     * TaskActionResponseDto as the reply.
     */
    suspend fun syncTask(
        request: SyncTaskRequestDto,
    ): Response<TaskActionResponseDto> {
        return authApiService.syncTask(request)
    }

    suspend fun acceptTask(
        request: AcceptTaskRequestDto,
    ): Response<TaskActionResponseDto> {
        return authApiService.acceptTask(request)
    }

    suspend fun completeTask(
        request: CompleteTaskRequestDto,
    ): Response<TaskActionResponseDto> {
        return authApiService.completeTask(request)
    }

    suspend fun cancelTask(
        request: CancelTaskRequestDto,
    ): Response<TaskActionResponseDto> {
        return authApiService.cancelTask(request)
    }
}
