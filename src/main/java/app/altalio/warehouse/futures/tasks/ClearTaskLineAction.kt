/*
 * Zero-argument callback that, on each invocation, reads one task line's item id and passes it to
 * the view model's onClear.
 */
package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.domain.model.TaskLine
import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

internal class ClearTaskLineAction(
    private val viewModel: TaskExecutionViewModel,
    private val product: TaskLine
) : () -> Unit {
    override fun invoke() {
        viewModel.onClear(product.taskItemId)
    }
}
