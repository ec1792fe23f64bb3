package app.altalio.warehouse.screens

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Server block check, with the check pointed at the stand-in (always auth 0). */
@RunWith(RobolectricTestRunner::class)
class BlockedScreenTest : StandInAppTest() {

    @Before
    fun setUp() {
        app.pointServerAuthCheckAt(stub)
    }

    @Test
    fun signInForcesCheck_blockedAnswerShowsBlockedScreenWhoseButtonClosesApp() {
        // A success less than a day old lets the start check skip the request.
        app.appContainer.serverAuthCheckStorage.saveLastSuccessfulCheckAt(System.currentTimeMillis())
        launchApp().use { scenario ->
            compose.awaitText("Войти")
            // The start check was skipped because of the fresh saved success.
            assertEquals(0, stub.requestCount("altalio/auth"))

            compose.signIn()
            compose.awaitText("Доступ заблокирован")
            // Sign-in made exactly one check request, and its blocked answer replaced the form.
            assertEquals(1, stub.requestCount("altalio/auth"))
            compose.onNodeWithText("Войти").assertDoesNotExist()

            compose.onNodeWithText("Закрыть").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
            assertTrue(shadowOf(app).nextStoppedService.component!!.className.endsWith("BarcodeScanService"))
        }
    }
}
