/*
 * Thin wrapper over AuthRepository: invoke forwards token authorization unchanged, and
 * hasSavedToken exposes the repository check so callers can test it before invoking.
 */
package app.altalio.warehouse.domain.usecase.auth

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.AuthSession
import app.altalio.warehouse.domain.repository.AuthRepository

class AuthorizeByTokenUseCase(
    private val authRepository: AuthRepository
) {
    fun hasSavedToken(): Boolean = authRepository.hasSavedToken()

    suspend operator fun invoke(): AppResult<AuthSession> {
        return authRepository.authorizeByToken()
    }
}
