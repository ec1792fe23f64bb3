/*
 * Reloads tasks without showing errors whenever the flow emits true, then resets the stored
 * refresh flag on the current back-stack entry to false; false emissions do nothing.
 */
package app.altalio.warehouse.futures.tasks

import androidx.navigation.NavController

import app.altalio.warehouse.presentation.tasks.TasksViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class TaskRefreshCollector(
    private val viewModel: TasksViewModel,
    private val navController: NavController
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.refresh(showError = false)
            navController.currentBackStackEntry?.savedStateHandle?.set("tasks_refresh_required", false)
        }
    }

}
