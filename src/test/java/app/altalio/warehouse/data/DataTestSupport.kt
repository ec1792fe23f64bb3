/*
 * Helpers shared by the data tests. freshContainer resets BackendStub and builds a new
 * AppContainer. signIn wraps authorizeUserUseCase with BIN defaults. data() and error() unwrap an
 * AppResult, failing the test with the whole result in the message when it is the other kind.
 */
package app.altalio.warehouse.data

import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthSession
import app.altalio.warehouse.domain.model.AuthType
import app.altalio.warehouse.screens.BIN
import app.altalio.warehouse.screens.BIN_PASSWORD
import backend.BackendStub
import org.junit.Assert.assertTrue

/** Starts from the seed data with a fresh container; BackendStub.shared() runs before NetworkModule. */
internal fun freshContainer(): Pair<BackendStub, AppContainer> {
    val stub = BackendStub.shared()
    // The reset comes before the container is built, so it starts against seed data.
    stub.reset()
    return stub to AppContainer(ApplicationProvider.getApplicationContext())
}

internal suspend fun AppContainer.signIn(
    type: AuthType = AuthType.BIN,
    account: String = BIN,
    password: String = BIN_PASSWORD,
    license: String? = null,
): AppResult<AuthSession> = authorizeUserUseCase(AuthRequest(type, account, password, "android-test", license))

internal fun <T> AppResult<T>.data(): T {
    assertTrue("expected success, got $this", this is AppResult.Success)
    // The cast cannot fail, because the assertion above already stopped the test on an error.
    return (this as AppResult.Success).data
}

internal fun AppResult<*>.error(): AppResult.Error {
    assertTrue("expected error, got $this", this is AppResult.Error)
    return this as AppResult.Error
}
