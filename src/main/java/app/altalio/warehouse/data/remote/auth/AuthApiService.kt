/*
 * Declares the Retrofit endpoints for login, device registration, license and nomenclature lookup,
 * and the task lifecycle. Every call is a suspending POST that sends a request object as its body,
 * so even read-only queries go through POST. Each call returns a raw Response, so callers must
 * check the HTTP status and read the body themselves.
 */
package app.altalio.warehouse.data.remote.auth

import app.altalio.warehouse.data.remote.license.CurrentLicenseResponseDto
import app.altalio.warehouse.data.remote.nomenclature.NomenclatureResponseDto
import app.altalio.warehouse.data.remote.tasks.AcceptTaskRequestDto
import app.altalio.warehouse.data.remote.tasks.CancelTaskRequestDto
import app.altalio.warehouse.data.remote.tasks.CompleteTaskRequestDto
import app.altalio.warehouse.data.remote.tasks.SyncTaskRequestDto
import app.altalio.warehouse.data.remote.tasks.TaskActionResponseDto
import app.altalio.warehouse.data.remote.tasks.TasksResponseDto
import app.altalio.warehouse.data.remote.user.UpdateDeviceNameRequestDto
import app.altalio.warehouse.data.remote.user.UpdateDeviceNameResponseDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApiService {

    /**
     * Paths have no leading slash, so Retrofit resolves them against the base URL's path rather
     * than the host root.
     */
    @POST("api/auth")
    suspend fun authorize(
        @Body request: AuthRequestDto
    ): Response<AuthResponseDto>

    @POST("api/device/firebase-token")
    suspend fun saveFirebaseMessagingToken(
        @Body request: FirebaseTokenRequestDto
    ): Response<FirebaseTokenResponseDto>

    @POST("api/auth/token")
    suspend fun authorizeByToken(@Body request: TokenLoginRequestDto): Response<AuthResponseDto>

    /**
     * Read-only queries like this one still use POST, with AuthorizedRequestDto as the body.
     */
    @POST("api/nomenclature/get")
    suspend fun getNomenclature(@Body request: AuthorizedRequestDto): Response<NomenclatureResponseDto>

    @POST("api/license/current")
    suspend fun getCurrentLicense(@Body request: AuthorizedRequestDto): Response<CurrentLicenseResponseDto>

    @POST("api/device/name")
    suspend fun updateDeviceName(@Body request: UpdateDeviceNameRequestDto): Response<UpdateDeviceNameResponseDto>

    @POST("api/tasks/getTasks")
    suspend fun getAvailableTasks(@Body request: AuthorizedRequestDto): Response<TasksResponseDto>

    @POST("api/tasks/myTasks")
    suspend fun getMyTasks(@Body request: AuthorizedRequestDto): Response<TasksResponseDto>

    /**
     * Accept, cancel, complete and sync each take their own request type but all reply with
     * TaskActionResponseDto.
     */
    @POST("api/tasks/accept")
    suspend fun acceptTask(@Body request: AcceptTaskRequestDto): Response<TaskActionResponseDto>

    @POST("api/tasks/cancel")
    suspend fun cancelTask(@Body request: CancelTaskRequestDto): Response<TaskActionResponseDto>

    @POST("api/tasks/complete")
    suspend fun completeTask(@Body request: CompleteTaskRequestDto): Response<TaskActionResponseDto>

    @POST("api/tasks/sync")
    suspend fun syncTask(@Body request: SyncTaskRequestDto): Response<TaskActionResponseDto>
}
