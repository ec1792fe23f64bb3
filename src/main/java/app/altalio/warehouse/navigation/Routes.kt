package app.altalio.warehouse.navigation

/**
 * Route of the task screen, "task_detail/{taskId}", filled in with one task id.
 */
object Routes {
    fun taskDetail(taskId: String): String = "task_detail/$taskId"
}
