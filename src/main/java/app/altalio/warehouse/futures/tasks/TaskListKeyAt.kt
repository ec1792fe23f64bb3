package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.futures.home.data.TaskItem

private class TaskListKeyAt(
    private val key: (@JvmSuppressWildcards TaskItem)->Any,
    private val items: List<@JvmSuppressWildcards TaskItem>
) : (@JvmSuppressWildcards Int)->Any {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: @JvmSuppressWildcards Int): Any {
        return key(items[p1])
    }

}
