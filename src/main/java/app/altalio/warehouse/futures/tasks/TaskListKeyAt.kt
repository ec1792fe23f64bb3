package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.futures.home.data.TaskItem

private class TaskListKeyAt(
    private val key: (TaskItem) -> Any,
    private val items: List<TaskItem>
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or this throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
