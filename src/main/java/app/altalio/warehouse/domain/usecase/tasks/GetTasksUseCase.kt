/*
 * Bundles every TasksRepository operation except clearCache into one use case, each member
 * forwarding its arguments unchanged. Suspend members return the repository's AppResult as is,
 * while the cached property and getCachedTask read stored data synchronously. No member validates
 * ids, comments or item lists, so any checks rest with the repository.
 */
package app.altalio.warehouse.domain.usecase.tasks

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.AddedTaskItem
import app.altalio.warehouse.domain.model.TaskProgressUpdate
import app.altalio.warehouse.domain.model.TasksSnapshot
import app.altalio.warehouse.domain.model.WarehouseTask
import app.altalio.warehouse.domain.repository.TasksRepository

class GetTasksUseCase(
    private val repository: TasksRepository
) {
    suspend fun refresh(): AppResult<TasksSnapshot> =
        repository.refreshTasks()

    suspend fun acceptTask(documentId: String): AppResult<Unit> =
        repository.acceptTask(documentId)

    suspend fun cancelTask(documentId: String, comment: String): AppResult<Unit> =
        repository.cancelTask(documentId, comment)

    /**
     * A computed property: each read calls getCachedTasks again, so it reflects the repository's
     * cache at that moment rather than a snapshot taken at construction.
     */
    val cached: TasksSnapshot
        get() = repository.getCachedTasks()

    fun getCachedTask(taskId: String): WarehouseTask? =
        repository.getCachedTask(taskId)

    suspend fun syncTaskProgress(
        externalId: String,
        items: List<TaskProgressUpdate>,
        addedItems: List<AddedTaskItem>
    ): AppResult<Unit> =
        repository.syncTaskProgress(externalId, items, addedItems)

    suspend fun completeTask(
        documentId: String,
        items: List<TaskProgressUpdate>,
        addedItems: List<AddedTaskItem>,
        comment: String
    ): AppResult<Unit> =
        repository.completeTask(documentId, items, addedItems, comment)
}
