package app.altalio.warehouse.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.WarehouseApp
import app.altalio.warehouse.data.remote.serverauth.ServerAuthApiService
import app.altalio.warehouse.data.repository.ServerAuthVerifier
import backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Server block check (job 18). NetworkModule reads the server-auth address once per process, so
 * this test hands the app's container a verifier whose service talks to the stand-in, which
 * always answers auth 0.
 */
@RunWith(RobolectricTestRunner::class)
class BlockedScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<WarehouseApp>()
    private lateinit var stub: BackendStub

    @Before
    fun setUp() {
        stub = BackendStub.shared()
        stub.reset()
        val container = app.appContainer
        val service = Retrofit.Builder()
            .baseUrl(stub.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServerAuthApiService::class.java)
        val verifier = ServerAuthVerifier(service, container.serverAuthCheckStorage)
        AppContainer::class.java.getDeclaredField("serverAuthVerifier\$delegate").apply {
            isAccessible = true
            set(container, lazyOf(verifier))
        }
    }

    @Test
    fun job18_signInForcesCheck_blockedAnswerShowsBlockedScreenWhoseButtonClosesApp() {
        // A success less than a day old lets the start check skip the request.
        app.appContainer.serverAuthCheckStorage.saveLastSuccessfulCheckAt(System.currentTimeMillis())
        launchApp().use { scenario ->
            compose.awaitText("Войти")
            assertEquals(0, stub.requestCount("altalio/auth"))

            compose.signIn()
            compose.awaitText("Доступ заблокирован")
            assertEquals(1, stub.requestCount("altalio/auth"))
            compose.onNodeWithText("Войти").assertDoesNotExist()

            compose.onNodeWithText("Закрыть").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
            assertTrue(shadowOf(app).nextStoppedService.component!!.className.endsWith("BarcodeScanService"))
        }
    }
}
