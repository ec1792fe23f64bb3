/*
 * Tests the catalog and profile tabs after signing in as the BIN account. openTab clicks a tab and
 * waits for a text it should show. search replaces the screen's only text field and waits for
 * idle. chooseProfileMenuItem opens the profile menu through the one bare icon button. Catalog
 * tests use the PHONE screen so every seeded product is listed; profile tests run without it.
 */
package app.altalio.warehouse.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Catalog and profile tabs, signed in as the BIN account. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsScreensTest : StandInAppTest() {

    private fun openTab(tab: String, shows: String) {
        compose.onNodeWithText(tab).performClick()
        compose.awaitText(shows)
    }

    private fun search(query: String) {
        // onNode needs exactly one match, so this assumes the search box is the only editable
        // field on screen.
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        compose.waitForIdle()
    }

    private fun chooseProfileMenuItem(item: String) {
        // The menu button is found as the single icon button with no text or description.
        compose.onNode(bareIconButton).performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    @Config(qualifiers = PHONE)
    fun catalogLoadsSearchesByNameShowsDetailsAndRefreshes() {
        launchApp().use {
            compose.signInToTasks()
            openTab("Каталог", "Молоко 3,2% 1 л")

            search("сахар")
            compose.onNodeWithText("Молоко 3,2% 1 л").assertDoesNotExist()
            compose.onNodeWithText("Сахар песок 1 кг").performClick()
            compose.onNodeWithText("Детали товара").assertExists()
            compose.onNodeWithText("4600000000031").assertExists()
            compose.onNodeWithText("Закрыть").performClick()
            compose.onNodeWithText("Детали товара").assertDoesNotExist()

            // Records the nomenclature load count before pressing refresh, then waits for exactly
            // one more request.
            val loads = stub.requestCount("api/nomenclature/get")
            compose.onNode(bareIconButton).performClick()
            compose.waitUntil(10_000) { stub.requestCount("api/nomenclature/get") == loads + 1 }
        }
    }

    @Test
    @Config(qualifiers = PHONE)
    fun catalogSearch_matchesCodeAndGuidIgnoringCase_blankShowsAll_elseNothingFound() {
        launchApp().use {
            compose.signInToTasks()
            openTab("Каталог", "Молоко 3,2% 1 л")

            // Searching by product code narrows the list to the matching product.
            search("00-000005")
            compose.onNodeWithText("Гречка ядрица 900 г").assertExists()
            compose.onNodeWithText("Молоко 3,2% 1 л").assertDoesNotExist()
            // Matches part of a GUID; the test name says case is ignored.
            search("6F1C2A10-0002")
            compose.onNodeWithText("Хлеб белый нарезной").assertExists()
            compose.onNodeWithText("Гречка ядрица 900 г").assertDoesNotExist()
            // A whitespace-only query counts as blank and shows the whole catalog.
            search("   ")
            compose.onNodeWithText("Молоко 3,2% 1 л").assertExists()
            search("нет такого товара")
            compose.onNodeWithText("Ничего не найдено").assertExists()
        }
    }

    @Test
    @Config(qualifiers = PHONE)
    fun catalogLoadError_showsDialogThenNotLoadedText() {
        launchApp().use {
            compose.signInToTasks()
            stub.reset()
            openTab("Каталог", "Ошибка загрузки справочника")
            compose.onNodeWithText("Понятно").performClick()
            // Dismissing the error dialog leaves the not-loaded placeholder rather than an empty
            // list.
            compose.awaitText("Номенклатура пока не загружена")
        }
    }

    @Test
    fun profileShowsLicense_editsNameOnServer_signsOutAfterConfirm() {
        launchApp().use {
            compose.signInToTasks()
            openTab("Профиль", "LIC-1001")
            compose.onNodeWithText("20.01.2024").assertExists()
            compose.onNodeWithText("Склад Стандарт").assertExists()

            compose.onNodeWithContentDescription("Редактировать имя").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("Кладовщик 1")
            compose.onNodeWithText("Сохранить").performClick()
            compose.awaitText("Кладовщик 1")
            // Saving the name makes exactly one call to the server.
            assertEquals(1, stub.requestCount("api/device/name"))

            chooseProfileMenuItem("Выйти")
            compose.onNodeWithText("Подтвердите выход").assertExists()
            compose.onNodeWithText("Подтвердить").performClick()
            compose.awaitText("Вход в систему")
            // Confirmed sign-out removes the saved device token.
            assertFalse(app.appContainer.deviceTokenStorage.hasDeviceToken())
        }
    }

    @Test
    fun licenseRefresh_failureOnlyInforms_inactiveLicenseForcesSignOut() {
        launchApp().use {
            compose.signInToTasks()
            openTab("Профиль", "LIC-1001")
            // Kept so the test can show that a failed refresh leaves the token untouched.
            val token = app.appContainer.deviceTokenStorage.getDeviceToken()

            // Resetting makes the refresh request fail, which is only reported: the license stays
            // on screen and the token is unchanged.
            stub.reset()
            chooseProfileMenuItem("Обновить лицензию")
            compose.awaitText("Ошибка обновления лицензии")
            compose.onNodeWithText("Понятно").performClick()
            compose.onNodeWithText("LIC-1001").assertExists()
            assertEquals(token, app.appContainer.deviceTokenStorage.getDeviceToken())
        }

        // A new launch signs in afresh; this time the refresh reports an inactive license, and
        // closing that dialog signs the user out.
        launchApp().use {
            compose.signInToTasks()
            openTab("Профиль", "LIC-1001")
            chooseProfileMenuItem("Обновить лицензию")
            compose.awaitText("Неактивна")
            compose.onNodeWithText("После закрытия окна будет выполнен выход из аккаунта.", substring = true).assertExists()
            compose.onNodeWithText("Выйти").performClick()
            compose.awaitText("Вход в систему")
            assertFalse(app.appContainer.deviceTokenStorage.hasDeviceToken())
        }
    }
}
