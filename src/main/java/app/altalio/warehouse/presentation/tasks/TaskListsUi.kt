/*
 * Holds the task screen's three lists: available, active and completed tasks.
 */
package app.altalio.warehouse.presentation.tasks

import app.altalio.warehouse.futures.home.data.TaskItem

data class TaskListsUi(
    val availableTasks: List<TaskItem>,
    val activeTasks: List<TaskItem>,
    val completedTasks: List<TaskItem>,
)
