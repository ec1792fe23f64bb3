package app.altalio.warehouse.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.WarehouseApp
import backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in screen (jobs 1-4) in MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<WarehouseApp>()
    private lateinit var stub: BackendStub

    @Before
    fun setUp() {
        stub = BackendStub.shared()
        stub.reset()
    }

    @Test
    fun job1_appOpensOnSignInForm() {
        launchApp().use {
            compose.awaitText("Вход в систему")
            compose.onNodeWithContentDescription("Logo").assertExists()
            compose.onNodeWithText("БИН компании").assertExists()
            compose.field("БИН").assertExists()
            compose.field("Пароль").assertExists()
            compose.onNodeWithText("Войти").assertExists()
            assertEquals(0, stub.requestCount("api/auth/token"))
        }
    }
}
