/*
 * Turns server task DTOs into domain tasks, each tagged with the caller's source. Incomplete
 * records are skipped rather than failing, and missing text or numbers get defaults, both for
 * whole tasks and for their lines.
 */
package app.altalio.warehouse.data.remote.tasks

import app.altalio.warehouse.domain.model.TaskLine
import app.altalio.warehouse.domain.model.TaskSource
import app.altalio.warehouse.domain.model.WarehouseTask

fun List<TaskDto>.toDomain(
    source: TaskSource,
): List<WarehouseTask> {
    // A task needs an id: a non-blank externalId wins, a blank or null one falls back to taskId as
    // text, e.g. null and 42 gives "42", and with neither the task is dropped.
    return mapNotNull { dto ->
        val externalId = dto.externalId?.takeIf { it.isNotBlank() }
            ?: dto.taskId?.toString()
            ?: return@mapNotNull null

        WarehouseTask(
            externalId = externalId,
            title = dto.title.orEmpty(),
            comment = dto.comment ?: dto.documentType.orEmpty(),
            status = dto.status.orEmpty(),
            deviceId = dto.deviceId,
            createdAt = dto.createdAt,
            acceptedAt = dto.acceptedAt,
            completedAt = dto.completedAt,
            items = dto.items.orEmpty().mapNotNull { line ->
                val taskItemId = line.taskItemId ?: return@mapNotNull null

                // Lines lacking taskItemId are dropped; missing quantities become 0.0 and missing
                // text or barcodes become empty.
                TaskLine(
                    taskItemId = taskItemId,
                    productName = line.productName.orEmpty(),
                    article = line.article.orEmpty(),
                    requiredQuantity = line.requiredQuantity ?: 0.0,
                    scannedQuantity = line.scannedQuantity ?: 0.0,
                    barcodes = line.barcodes.orEmpty(),
                )
            },
            source = source,
        )
    }
}
