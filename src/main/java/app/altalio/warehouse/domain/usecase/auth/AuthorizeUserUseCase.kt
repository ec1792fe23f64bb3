/*
 * Checks credentials before delegating to AuthRepository.authorize, so blank input never reaches
 * the repository.
 */
package app.altalio.warehouse.domain.usecase.auth

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthSession
import app.altalio.warehouse.domain.repository.AuthRepository

class AuthorizeUserUseCase(
    private val authRepository: AuthRepository
) {
    suspend operator fun invoke(request: AuthRequest): AppResult<AuthSession> {
        // The account is checked before the password, so with both blank only the account message
        // comes back; isBlank also rejects whitespace-only input.
        if (request.account.isBlank()) return AppResult.Error("Введите БИН, ИНН или логин")
        if (request.password.isBlank()) return AppResult.Error("Введите пароль")
        return authRepository.authorize(request)
    }
}
