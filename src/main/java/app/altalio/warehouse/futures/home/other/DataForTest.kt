/*
 * Builds fixed in-memory task lists for testing: three active tasks with partial progress and two
 * completed ones at full progress of 1f.
 */
package app.altalio.warehouse.futures.home.other

import app.altalio.warehouse.futures.home.data.TaskItem
import app.altalio.warehouse.futures.home.data.TaskPriority
import app.altalio.warehouse.futures.home.data.TaskStatus

// Test data
fun getMockActiveTasks(): List<TaskItem> {
    // Each call returns a new list, and every task leaves quantityLabel at its null default.
    return listOf(
        TaskItem("1", "Приемка: Фура №442 (Морковь)", "Сегодня, 10:30", 0.4f, TaskStatus.ACTIVE, TaskPriority.HIGH),
        TaskItem("2", "Сборка заказа: Ашан-Сити", "Сегодня, 09:15", 0.85f, TaskStatus.ACTIVE, TaskPriority.URGENT),
        TaskItem("3", "Инвентаризация: Сектор B", "Вчера, 18:00", 0.1f, TaskStatus.ACTIVE, TaskPriority.MEDIUM),
    )
}

/**
 * Completed ids start at 101, so they never clash with the active ids 1 to 3.
 */
fun getMockCompletedTasks(): List<TaskItem> {
    return listOf(
        TaskItem("101", "Отгрузка: Магнит (3 паллета)", "Вчера, 14:20", 1f, TaskStatus.COMPLETED, TaskPriority.HIGH),
        TaskItem("102", "Перемещение: Зона A -> Зона C", "05 Апр, 11:00", 1f, TaskStatus.COMPLETED, TaskPriority.LOW),
    )
}
