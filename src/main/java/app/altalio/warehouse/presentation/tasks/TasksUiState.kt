/*
 * Holds the task screen's state: loading flags, the three task lists, ids of tasks being started
 * or accepted, and an error message. isEmpty is true only when all three lists are empty.
 */
package app.altalio.warehouse.presentation.tasks

import app.altalio.warehouse.futures.home.data.TaskItem

data class TasksUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val availableTasks: List<TaskItem> = emptyList(),
    val activeTasks: List<TaskItem> = emptyList(),
    val completedTasks: List<TaskItem> = emptyList(),
    val pendingStartTaskId: String? = null,
    val acceptingTaskId: String? = null,
    val acceptedTaskId: String? = null,
    val errorMessage: String? = null,
) {
    val isEmpty: Boolean
        get() = availableTasks.isEmpty() && activeTasks.isEmpty() && completedTasks.isEmpty()
}
