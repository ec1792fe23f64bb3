package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.altalio.warehouse.futures.home.data.TaskItem
import app.altalio.warehouse.futures.home.other.TaskCard

@Composable
internal fun LazyItemScope.TaskListItem(
    task: TaskItem,
    onTaskAction: ((TaskItem) -> Unit)?,
    onTaskClick: (TaskItem) -> Unit,
) {
    // No start action reaches TaskCard when onTaskAction is null.
    val onStartClick = onTaskAction?.let { startTask ->
        remember(startTask, task) { { startTask(task) } }
    }
    // Remembered per callback and task, so recompositions reuse the same lambda.
    val onClick = remember(onTaskClick, task) { { onTaskClick(task) } }
    TaskCard(task, onClick, onStartClick)

}
