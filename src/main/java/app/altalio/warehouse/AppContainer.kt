/*
 * Builds the app's object graph by hand: storages over the application context, Retrofit services
 * from NetworkModule, repositories over those, and one use case per operation over a repository.
 * Every member is a Kotlin `lazy` value, so each object is built on first access, and the default
 * synchronized mode makes it exactly once per container even across threads. The auth, license,
 * nomenclature and tasks repositories share one AuthApiService and one DeviceTokenStorage.
 * Server-auth checking uses its own service and storage. `logout` resets the shared session state
 * without rebuilding any object.
 */
package app.altalio.warehouse

import android.content.Context
import app.altalio.warehouse.core.network.NetworkModule
import app.altalio.warehouse.core.storage.DeviceTokenStorage
import app.altalio.warehouse.core.storage.ServerAuthCheckStorage
import app.altalio.warehouse.core.storage.TaskProgressStorage
import app.altalio.warehouse.data.repository.AuthRepositoryImpl
import app.altalio.warehouse.data.repository.LicenseRepositoryImpl
import app.altalio.warehouse.data.repository.NomenclatureRepositoryImpl
import app.altalio.warehouse.data.repository.ServerAuthVerifier
import app.altalio.warehouse.data.repository.TasksRepositoryImpl
import app.altalio.warehouse.domain.repository.AuthRepository
import app.altalio.warehouse.domain.repository.LicenseRepository
import app.altalio.warehouse.domain.repository.NomenclatureRepository
import app.altalio.warehouse.domain.repository.TasksRepository
import app.altalio.warehouse.domain.usecase.auth.AuthorizeByTokenUseCase
import app.altalio.warehouse.domain.usecase.auth.AuthorizeUserUseCase
import app.altalio.warehouse.domain.usecase.license.GetCurrentLicenseUseCase
import app.altalio.warehouse.domain.usecase.license.GetStoredLicenseInfoUseCase
import app.altalio.warehouse.domain.usecase.license.SaveProfileNameUseCase
import app.altalio.warehouse.domain.usecase.nomenclature.GetNomenclatureUseCase
import app.altalio.warehouse.domain.usecase.tasks.GetTasksUseCase

/**
 * Holds no state of its own beyond the cached lazy instances, so two containers would mean two
 * sets of storages and services.
 */
class AppContainer(context: Context) {

    /**
     * The application context outlives any activity, so storages built from it can be kept for the
     * whole process without holding a screen alive.
     */
    private val appContext = context.applicationContext

    /**
     * Public so callers can read or write tokens directly; it is the same instance the
     * repositories read, so changes are visible to them.
     */
    val deviceTokenStorage by lazy {
        DeviceTokenStorage(appContext)
    }

    val taskProgressStorage by lazy {
        TaskProgressStorage(appContext)
    }

    val serverAuthCheckStorage by lazy {
        ServerAuthCheckStorage(appContext)
    }

    private val authApiService by lazy {
        NetworkModule.createAuthApiService()
    }

    private val serverAuthApiService by lazy {
        NetworkModule.createServerAuthApiService()
    }

    /**
     * Repositories stay private; outside code reaches them only through the use cases below.
     */
    private val authRepository: AuthRepository by lazy {
        AuthRepositoryImpl(authApiService, deviceTokenStorage)
    }

    private val licenseRepository: LicenseRepository by lazy {
        LicenseRepositoryImpl(authApiService, deviceTokenStorage)
    }

    private val nomenclatureRepository: NomenclatureRepository by lazy {
        NomenclatureRepositoryImpl(authApiService, deviceTokenStorage)
    }

    private val tasksRepository: TasksRepository by lazy {
        TasksRepositoryImpl(authApiService, deviceTokenStorage)
    }

    /**
     * Each use case wraps exactly one repository; use cases that share a repository, such as the
     * three license ones, see the same cached state.
     */
    val authorizeUserUseCase: AuthorizeUserUseCase by lazy {
        AuthorizeUserUseCase(authRepository)
    }

    val authorizeByTokenUseCase: AuthorizeByTokenUseCase by lazy {
        AuthorizeByTokenUseCase(authRepository)
    }

    val getCurrentLicenseUseCase: GetCurrentLicenseUseCase by lazy {
        GetCurrentLicenseUseCase(licenseRepository)
    }

    val getStoredLicenseInfoUseCase: GetStoredLicenseInfoUseCase by lazy {
        GetStoredLicenseInfoUseCase(licenseRepository)
    }

    val saveProfileNameUseCase: SaveProfileNameUseCase by lazy {
        SaveProfileNameUseCase(licenseRepository)
    }

    val getNomenclatureUseCase: GetNomenclatureUseCase by lazy {
        GetNomenclatureUseCase(nomenclatureRepository)
    }

    val getTasksUseCase: GetTasksUseCase by lazy {
        GetTasksUseCase(tasksRepository)
    }

    /** Проверка авторизации через отдельный сервер. */
    val serverAuthVerifier: ServerAuthVerifier by lazy {
        // Built only from the second Retrofit stack and its own check storage, so it never touches
        // the device token.
        ServerAuthVerifier(serverAuthApiService, serverAuthCheckStorage)
    }

    /**
     * Only the tasks cache and the token storage are cleared; every lazy instance stays alive and
     * is reused after the next login.
     */
    fun logout() {
        // Clears cached tasks so a later session does not show the previous user's data.
        tasksRepository.clearCache()
        deviceTokenStorage.clearAll()
    }
}
