/*
 * Contract for signing in, either with an account request or with no arguments through
 * authorizeByToken; both results come wrapped in AppResult.
 */
package app.altalio.warehouse.domain.repository

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthSession

interface AuthRepository {
    suspend fun authorize(request: AuthRequest): AppResult<AuthSession>
    suspend fun authorizeByToken(): AppResult<AuthSession>
    fun hasSavedToken(): Boolean
}
