package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.futures.home.data.TaskItem

private class TaskListContentTypeAt(
    private val contentType: (TaskItem) -> Any?,
    private val items: List<TaskItem>
) : (Int) -> Any? {
    /**
     * index must be a valid index into items; null types pass through.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
