package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.altalio.warehouse.futures.home.data.TaskItem
import app.altalio.warehouse.futures.home.other.TaskCard

@Composable
private fun LazyItemScope.TaskListItemContent(
    items : List<@JvmSuppressWildcards TaskItem>,
    index : @JvmSuppressWildcards Int,
    onStartTask : @JvmSuppressWildcards ((TaskItem)->Unit)?,
    onTaskClick : @JvmSuppressWildcards (TaskItem)->Unit,
) {
    val item = items[index]
    // No start action reaches TaskCard when onStartTask is null.
    val onStartClick = onStartTask?.let { startTask ->
        remember(startTask, item) { { startTask(item) } }
    }
    // Remembered per callback and item, so recompositions reuse the same lambda.
    val onClick = remember(onTaskClick, item) { { onTaskClick(item) } }
    TaskCard(item, onClick, onStartClick)

}
