/*
 * Zero-argument callback that calls the view model's requestComplete each time it is invoked.
 */
package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

internal class RequestCompleteAction(
    private val viewModel: TaskExecutionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestComplete()
    }
}
