/*
 * Zero-argument callback that, when invoked, asks the task execution view model to clear one added
 * item, identified by its code.
 */
package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.domain.model.AddedTaskItem
import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

internal class ClearAddedItemAction(
    private val viewModel: TaskExecutionViewModel,
    private val product: AddedTaskItem
) : () -> Unit {
    override fun invoke() {
        viewModel.onClearAddedItem(product.addedItemCode)
    }
}
