package app.altalio.warehouse.screens

import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.altalio.warehouse.ui.AppConfirmDialog
import backend.BackendStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class DebugTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun plainDialog() = run(true, false)
    @Test
    @Config(qualifiers = "")
    fun plainDialogDefault() = run(true, false)

    private fun run(dialog: Boolean, deco: Boolean) {
        BackendStub.shared().reset()
        launchApp().use { sc ->
            sc.onActivity { a -> a.setContent {
                var draft by remember { mutableStateOf("abc") }
                val field = @androidx.compose.runtime.Composable {
                    BasicTextField(value = draft, onValueChange = { draft = it },
                        modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 14.dp, vertical = 13.dp),
                        singleLine = true,
                        decorationBox = { inner -> if (deco && draft.isEmpty()) Text("hint"); inner() })
                }
                if (dialog) androidx.compose.ui.window.Dialog(onDismissRequest = {}) { field() } else field()
            } }
            compose.onNodeWithText("abc").assertExists()
        }
    }
}
