package app.altalio.warehouse.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.WarehouseApp
import backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Server block check (job 18), with the check pointed at the stand-in (always auth 0). */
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
        app.pointServerAuthCheckAt(stub)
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
