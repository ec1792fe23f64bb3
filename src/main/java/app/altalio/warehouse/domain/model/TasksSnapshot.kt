/*
 * Holds the available tasks and my tasks together as one value.
 */
package app.altalio.warehouse.domain.model

data class TasksSnapshot(
    val availableTasks: List<WarehouseTask>,
    val myTasks: List<WarehouseTask>,
)
