package app.altalio.warehouse.futures.home.other

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the task card's start button.
val startTaskButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("Начать задачу")
}
