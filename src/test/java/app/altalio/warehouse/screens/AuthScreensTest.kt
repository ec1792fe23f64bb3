package app.altalio.warehouse.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in screen in MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class AuthScreensTest : StandInAppTest() {

    /**
     * The method picker shows the current method; clicking it opens the options, from which the
     * new method is clicked.
     */
    private fun chooseMethod(current: String, method: String) {
        compose.onNodeWithText(current).performClick()
        compose.onNodeWithText(method).performClick()
    }

    @Test
    fun appOpensOnSignInForm() {
        launchApp().use {
            compose.awaitText("Вход в систему")
            compose.onNodeWithContentDescription("Logo").assertExists()
            compose.onNodeWithText("БИН компании").assertExists()
            compose.field("БИН").assertExists()
            compose.field("Пароль").assertExists()
            compose.onNodeWithText("Войти").assertExists()
            // With nothing saved, opening the form makes no call to api/auth/token.
            assertEquals(0, stub.requestCount("api/auth/token"))
        }
    }

    @Test
    fun signInByInn_wrongPasswordShowsErrorDialogFirst() {
        launchApp().use {
            compose.awaitText("Войти")
            chooseMethod("БИН компании", "ИНН компании")
            // The account field's label follows the method, so INN sign-in looks for the "ИНН"
            // field.
            compose.signIn(account = "987654321098", password = "wrong", accountLabel = "ИНН")
            compose.awaitText("Неверный пароль")
            compose.onNodeWithText("Ошибка входа").assertExists()
            // The error dialog must be dismissed before the form can be used again.
            compose.onNodeWithText("Понятно").performClick()
            compose.awaitNoText("Неверный пароль")

            compose.signIn(account = "987654321098", password = "inn12345", accountLabel = "ИНН")
            compose.awaitText("Приёмка товара №1")
            // The stored license belongs to the INN account, showing that the second attempt
            // signed in as that account.
            assertEquals("LIC-2001", app.appContainer.deviceTokenStorage.getStoredLicenseInfo().licensePublicNumber)
        }
    }

    @Test
    fun signInByLogin_licenseChosenInDialogIsSentAndRemembered() {
        launchApp().use {
            compose.awaitText("Войти")
            chooseMethod("БИН компании", "Логин / Пароль")
            compose.signIn(account = "operator", password = "operator123", accountLabel = "Аккаунт")
            compose.awaitText("Выбор лицензии")
            // The operator account has two active licenses, so a choice dialog appears before the
            // tasks.
            compose.onNodeWithText("У пользователя найдено несколько активных лицензий: 2.").assertExists()
            compose.onNodeWithText("LIC-3002").performClick()
            compose.onNodeWithText("Продолжить").performClick()
            compose.awaitText("Приёмка товара №1")

            val storage = app.appContainer.deviceTokenStorage
            // The choice is kept both as the preferred license and as the stored license info.
            assertEquals("LIC-3002", storage.getSelectedLicensePublicNumber())
            assertEquals("LIC-3002", storage.getStoredLicenseInfo().licensePublicNumber)
        }
    }

    @Test
    fun nextStartSignsInBySavedDeviceToken() {
        launchApp().use { compose.signInToTasks() }
        // Password sign-in does not use api/auth/token.
        assertEquals(0, stub.requestCount("api/auth/token"))

        launchApp().use {
            compose.awaitText("Приёмка товара №1")
            // The second launch signs in by the saved device token, with exactly one call and no
            // form.
            assertEquals(1, stub.requestCount("api/auth/token"))
        }
    }

    @Test
    fun rejectedDeviceToken_leavesSignInFormWithoutError() {
        launchApp().use { compose.signInToTasks() }
        stub.reset()

        launchApp().use {
            // Waits for the token attempt first; otherwise the form checks could pass before the
            // start check has even run.
            compose.waitUntil(10_000) { stub.requestCount("api/auth/token") == 1 }
            compose.awaitText("Войти")
            compose.onNodeWithText("Ошибка входа").assertDoesNotExist()
            compose.onNodeWithText("Приёмка товара №1").assertDoesNotExist()
        }
    }
}
