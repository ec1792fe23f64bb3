package app.altalio.warehouse.screens

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.MainActivity
import app.altalio.warehouse.WarehouseApp
import app.altalio.warehouse.data.remote.serverauth.ServerAuthApiService
import app.altalio.warehouse.data.repository.ServerAuthVerifier
import backend.BackendStub
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A phone-sized screen, so lists show all seeded rows. Not for screens with a text field in a
 * dialog: with a screen size set, such a dialog never lets Compose idle under Robolectric.
 */
internal const val PHONE = "w411dp-h891dp"

internal const val BIN = "123456789012"
internal const val BIN_PASSWORD = "bin12345"

/** A compose rule, the app, and the backend stand-in reset to its seed data before each test. */
abstract class StandInAppTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app = ApplicationProvider.getApplicationContext<WarehouseApp>()
    protected lateinit var stub: BackendStub

    @Before
    fun resetStub() {
        stub = BackendStub.shared()
        stub.reset()
    }
}

internal fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

internal fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}

internal fun ComposeTestRule.awaitNoText(text: String, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
}

internal fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Types the account and password into the sign-in form and presses "Войти". */
internal fun ComposeTestRule.signIn(account: String = BIN, password: String = BIN_PASSWORD, accountLabel: String = "БИН") {
    awaitText("Войти")
    field(accountLabel).performTextReplacement(account)
    field("Пароль").performTextReplacement(password)
    onNodeWithText("Войти").performScrollTo().performClick()
}

/** Signs in as the BIN account and waits for the available tasks. */
internal fun ComposeTestRule.signInToTasks() {
    signIn()
    awaitText("Приёмка товара №1")
}

/** A button with neither text nor description: the icon buttons (refresh, menu). */
internal val bareIconButton = SemanticsMatcher("is a button without text") {
    it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
        it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
}

/** Runs the main looper until the condition holds; view models resume there after network calls. */
internal fun awaitMain(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        assertTrue("condition not met in $timeoutMillis ms", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * NetworkModule reads the server-auth address once per process, so the blocked-screen tests hand
 * the app's container a real verifier whose service talks to the stand-in (always auth 0).
 */
internal fun WarehouseApp.pointServerAuthCheckAt(stub: BackendStub) {
    val service = Retrofit.Builder()
        .baseUrl(stub.baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ServerAuthApiService::class.java)
    val verifier = ServerAuthVerifier(service, appContainer.serverAuthCheckStorage)
    AppContainer::class.java.getDeclaredField("serverAuthVerifier\$delegate").apply {
        isAccessible = true
        set(appContainer, lazyOf(verifier))
    }
}
