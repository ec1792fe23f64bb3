/*
 * Composable lazy list item that wraps the current task's execution card in a full-width, rounded
 * card on the surface color. It holds values fixed at construction: the task, its progress, the
 * scanned and required totals and the status flags. It hands all of them unchanged to
 * TaskExecutionCardContent, and the resulting object is then invoked with the card's column scope.
 */
package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.domain.model.WarehouseTask
import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel
import app.altalio.warehouse.theme.surface

internal class TaskExecutionItem(
    private val isAvailableTask: Boolean,
    private val totalRequired: Double,
    private val viewModel: TaskExecutionViewModel,
    private val progress: Float,
    private val isCompletedTask: Boolean,
    private val totalScanned: Double,
    private val currentTask: WarehouseTask,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = surface),
        ) {
            // A new content object is built on every recomposition of this card, always from the
            // same values this item was created with.
            TaskExecutionCardContent(
                isAvailableTask = isAvailableTask,
                totalRequired = totalRequired,
                viewModel = viewModel,
                progress = progress,
                isCompletedTask = isCompletedTask,
                totalScanned = totalScanned,
                currentTask = currentTask,
            )(this)
        }
    }
}
