/*
 * Zero-argument callback that calls the view model's requestAccept each time it runs.
 */
package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

internal class RequestAcceptAction(
    private val viewModel: TaskExecutionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestAccept()
    }
}
