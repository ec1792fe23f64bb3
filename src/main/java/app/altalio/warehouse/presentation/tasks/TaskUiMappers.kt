/*
 * Converts domain task data into list items for the task screen. A snapshot's available tasks map
 * directly. Its own tasks are split by isCompleted into active and completed lists. Each task goes
 * through toTaskItem, which derives date text, progress and status.
 */
package app.altalio.warehouse.presentation.tasks

import app.altalio.warehouse.domain.model.TaskSource
import app.altalio.warehouse.domain.model.TasksSnapshot
import app.altalio.warehouse.domain.model.WarehouseTask
import app.altalio.warehouse.futures.home.data.TaskItem
import app.altalio.warehouse.futures.home.data.TaskPriority
import app.altalio.warehouse.futures.home.data.TaskStatus

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val SERVER_DATE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ISO_LOCAL_DATE_TIME
private val UI_DATE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

fun TasksSnapshot.toUi(): TaskListsUi =
    TaskListsUi(
        availableTasks = availableTasks.map { it.toTaskItem() },
        activeTasks = myTasks.filterNot { it.isCompleted() }.map { it.toTaskItem() },
        completedTasks = myTasks.filter { it.isCompleted() }.map { it.toTaskItem() },
    )

fun WarehouseTask.toTaskItem(): TaskItem =
    TaskItem(
        id = externalId,
        title = title.ifBlank { "Без названия" },
        date = formatTaskDate(),
        progress = calculateProgress(),
        status = if (source == TaskSource.AVAILABLE) TaskStatus.AVAILABLE else if (isCompleted()) TaskStatus.COMPLETED else TaskStatus.ACTIVE,
        priority = TaskPriority.LOW,
        quantityLabel = if (source == TaskSource.AVAILABLE) {
            "Общее количество: ${items.sumOf { it.requiredQuantity }.formatQuantity()}"
        } else {
            null
        },
    )

/**
 * Returns the scanned share of the required quantity: 4 scanned of 10 gives 0.4, and 12 of 10 is
 * clamped to 1. Available tasks and a zero total give 0.
 */
fun WarehouseTask.calculateProgress(): Float {
    if (source == TaskSource.AVAILABLE) {
        return 0f
    }

    val requiredTotal = items.sumOf { it.requiredQuantity }
    if (requiredTotal <= 0.0) {
        return 0f
    }

    return (items.sumOf { it.scannedQuantity } / requiredTotal)
        .toFloat()
        .coerceIn(0f, 1f)
}

private fun WarehouseTask.formatTaskDate(): String {
    // completedAt takes precedence, then acceptedAt, then createdAt. With none set, the status
    // text or a placeholder is shown instead.
    val rawDate = completedAt ?: acceptedAt ?: createdAt
    if (rawDate.isNullOrBlank()) {
        return status.ifBlank { "Без даты" }
    }

    return try {
        LocalDateTime.parse(rawDate, SERVER_DATE_FORMATTER).format(UI_DATE_FORMATTER)
    } catch (e: Exception) {
        // An unparseable value is shown as it is, with T replaced by a space.
        rawDate.replace("T", " ")
    }
}

fun WarehouseTask.isCompleted(): Boolean =
    completedAt != null || status.contains("заверш", ignoreCase = true)

/**
 * Whole numbers drop the fraction, so 5.0 gives 5. Others keep two decimals in the default locale,
 * so 2.5 gives 2.50.
 */
private fun Double.formatQuantity(): String =
    if (this % 1.0 == 0.0) {
        toInt().toString()
    } else {
        String.format("%.2f", this)
    }
