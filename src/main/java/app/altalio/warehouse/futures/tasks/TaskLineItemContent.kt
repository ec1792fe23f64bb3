package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.domain.model.TaskLine
import app.altalio.warehouse.futures.currentTask.other.TaskProductCard
import app.altalio.warehouse.presentation.currentTask.TaskExecutionUiState
import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

/** Lazy list row for a task line, followed by a spacer. */
internal class TaskLineItemContent(
    private val items: List<TaskLine>,
    private val isAvailableTask: Boolean,
    private val isCompletedTask: Boolean,
    private val viewModel: TaskExecutionViewModel,
    private val uiState: TaskExecutionUiState,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The row shows the itemQuantities of the uiState it was built with.
     * items must be the list whose size was given to the lazy list, or indexing throws.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val line =
            items[index]
        // An empty barcode list and a blank first barcode both fall back to the same placeholder
        // label.
        val barcode = line.barcodes.firstOrNull()?.ifBlank { "Без штрихкода" } ?: "Без штрихкода"
        // Second flag is true only while the task is neither available nor completed.
        TaskProductCard(
            barcode,
            line.productName,
            line.requiredQuantity.toInt(),
            // Locally edited quantity wins over the scanned one
            (uiState.itemQuantities[line.taskItemId] ?: line.scannedQuantity).toInt(),
            line.requiredQuantity.toInt(),
            !isAvailableTask,
            !isCompletedTask && !isAvailableTask,
            remember(viewModel, line) { { viewModel.onClear(line.taskItemId) } },
            remember(viewModel) { viewModel::requestSync },
        )
        // Every row, the last included, gets the 16dp gap.
        Spacer(Modifier.height(16.dp))
    }
}
