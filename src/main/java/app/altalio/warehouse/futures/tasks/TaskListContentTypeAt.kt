package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.futures.home.data.TaskItem

private class TaskListContentTypeAt(
    private val contentType: (@JvmSuppressWildcards TaskItem)->Any?,
    private val items: List<@JvmSuppressWildcards TaskItem>
) : (@JvmSuppressWildcards Int)->Any? {
    /**
     * p1 must be a valid index into items; null types pass through.
     */
    override fun invoke(p1: @JvmSuppressWildcards Int): Any? {
        return contentType(items[p1])
    }

}
