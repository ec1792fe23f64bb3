/*
 * A key function that returns null for every task it receives.
 */
package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.futures.home.data.TaskItem

private object TaskListNullKey : (TaskItem) -> Any? {
    override fun invoke(task: TaskItem): Any? {
        return null
    }
}
