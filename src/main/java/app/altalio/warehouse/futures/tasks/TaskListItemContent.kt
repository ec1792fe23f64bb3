package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.altalio.warehouse.futures.home.data.TaskItem
import app.altalio.warehouse.futures.home.other.TaskCard

@Composable
internal fun LazyItemScope.TaskListItem(
    task : TaskItem,
    onTaskAction : @JvmSuppressWildcards ((TaskItem)->Unit)?,
    onTaskClick : @JvmSuppressWildcards (TaskItem)->Unit,
) {
    val item = task
    // No start action reaches TaskCard when onTaskAction is null.
    val onStartClick = onTaskAction?.let { startTask ->
        remember(startTask, item) { { startTask(item) } }
    }
    // Remembered per callback and item, so recompositions reuse the same lambda.
    val onClick = remember(onTaskClick, item) { { onTaskClick(item) } }
    TaskCard(item, onClick, onStartClick)

}
