/*
 * Renders the string at a given lazy list index as a full-width, small, secondary-colored text
 * label. The label strings are fixed when the object is built.
 */
package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altalio.warehouse.theme.textSecondary

internal class ItemLabelContent(
    private val items: List<String>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException, so callers must pass indices
        // within the list this object holds.
        Text(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            color = textSecondary,
            fontSize = 12.sp,
            style = MaterialTheme.typography.bodyMedium,
            text = items[index],
        )
    }
}
