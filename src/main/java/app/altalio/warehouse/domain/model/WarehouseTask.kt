/*
 * One task with its lines and the list it came from; the device id and the three timestamps are
 * nullable strings, so any of them may be absent.
 */
package app.altalio.warehouse.domain.model

data class WarehouseTask(
    val externalId: String,
    val title: String,
    val comment: String,
    val status: String,
    val deviceId: String?,
    val createdAt: String?,
    val acceptedAt: String?,
    val completedAt: String?,
    val items: List<TaskLine>,
    val source: TaskSource,
)
