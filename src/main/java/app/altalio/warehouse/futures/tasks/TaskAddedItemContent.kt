/*
 * Draws the added item at a lazy list index as a TaskProductCard, passing 0 and the truncated
 * scanned quantity twice, plus two task-state flags and view model callbacks.
 */
package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.domain.model.AddedTaskItem
import app.altalio.warehouse.futures.currentTask.other.TaskProductCard
import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

/** Lazy list row for an item added during the task, followed by a spacer. */
internal class TaskAddedItemContent(
    private val items: List<AddedTaskItem>,
    private val isAvailableTask: Boolean,
    private val isCompletedTask: Boolean,
    private val viewModel: TaskExecutionViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so items must be the list whose size was given to the
        // lazy list.
        val item =
            items[index]
        // Both flags are false for an available task; otherwise the first is true and the second
        // is true only while the task isn't completed, so a completed task gives true, false.
        TaskProductCard(
            item.addedItemCode,
            item.productName,
            0,
            item.scannedQuantity.toInt(),
            item.scannedQuantity.toInt(),
            !isAvailableTask,
            !isCompletedTask && !isAvailableTask,
            remember(viewModel, item) { { viewModel.onClearAddedItem(item.addedItemCode) } },
            remember(viewModel) { viewModel::requestSync },
        )
        // The clear lambda is re-created when item changes; the sync callback depends only on
        // viewModel.
        Spacer(Modifier.height(16.dp))
    }
}
