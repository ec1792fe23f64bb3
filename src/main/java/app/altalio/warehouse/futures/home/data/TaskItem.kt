/*
 * Immutable task record; the mock lists give progress from 0.1f up to 1f, and quantityLabel
 * defaults to null.
 */
package app.altalio.warehouse.futures.home.data

data class TaskItem(
    val id: String,
    val title: String,
    val date:String,
    val progress: Float,
    val status: TaskStatus,
    val priority: TaskPriority,
    val quantityLabel:String? = null
)
