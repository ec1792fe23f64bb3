package app.altalio.warehouse.screens

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isRoot
import backend.BackendStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun debug() {
        BackendStub.shared().reset()
        launchApp().use {
            compose.awaitText("Войти")
            compose.field("БИН").performTextReplacement(BIN)
            compose.field("Пароль").performTextReplacement(BIN_PASSWORD)
            println("TREE1 " + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            compose.onNodeWithText("Войти").performClick()
            Thread.sleep(2000)
            compose.waitForIdle()
            println("TREE2 " + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        }
    }
}
