/*
 * Contract for warehouse tasks: a suspend refresh yields a TasksSnapshot, synchronous getters read
 * cached data, and the accept, cancel, sync and complete calls report success or failure through
 * AppResult<Unit>.
 */
package app.altalio.warehouse.domain.repository

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.AddedTaskItem
import app.altalio.warehouse.domain.model.TaskProgressUpdate
import app.altalio.warehouse.domain.model.TasksSnapshot
import app.altalio.warehouse.domain.model.WarehouseTask

interface TasksRepository {
    suspend fun refreshTasks(): AppResult<TasksSnapshot>
    fun getCachedTasks(): TasksSnapshot
    /**
     * The nullable return lets callers handle an id with no cached task.
     */
    fun getCachedTask(taskId: String): WarehouseTask?
    suspend fun syncTaskProgress(
        externalId: String,
        items: List<TaskProgressUpdate>,
        addedItems: List<AddedTaskItem>
    ): AppResult<Unit>
    suspend fun acceptTask(documentId: String): AppResult<Unit>
    suspend fun cancelTask(documentId: String, comment: String): AppResult<Unit>
    /**
     * Takes the same progress and added-item lists as syncTaskProgress plus a comment, but is
     * keyed by a document id rather than an external id.
     */
    suspend fun completeTask(
        documentId: String,
        items: List<TaskProgressUpdate>,
        addedItems: List<AddedTaskItem>,
        comment: String
    ): AppResult<Unit>
    fun clearCache()
}
