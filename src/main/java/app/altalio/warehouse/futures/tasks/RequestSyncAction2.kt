package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

/**
 * Behaves the same as RequestSyncAction, since both only call viewModel.requestSync.
 */
internal class RequestSyncAction2(
    private val viewModel: TaskExecutionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.requestSync()
    }
}
