/*
 * Turns task ids emitted by a flow into navigation to that task's detail screen, after resetting
 * the stored id and moving the pager; null emissions are ignored.
 */
package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.pager.PagerState
import androidx.navigation.NavController

import app.altalio.warehouse.navigation.Routes
import app.altalio.warehouse.presentation.tasks.TasksViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class TaskOpenCollector(
    private val navController: NavController,
    private val pagerState: PagerState,
    private val viewModel: TasksViewModel
) : FlowCollector<String?> {

    // Clears the pending task id, switches to the second page and opens the task's details.
    override suspend fun emit(value: String?) {
        if (value != null) {
            // Skipped silently when there is no current back-stack entry.
            navController.currentBackStackEntry
                ?.savedStateHandle
                ?.set<String>("tasks_open_active_task_id", null)
            // Suspends until the jump completes, so navigation happens afterwards.
            pagerState.scrollToPage(1)
            viewModel.refresh(showError = false)
            navController.navigate(Routes.taskDetail(value))
        }
    }

}
