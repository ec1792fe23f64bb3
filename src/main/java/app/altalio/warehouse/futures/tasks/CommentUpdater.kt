/*
 * Wraps the view model as a (String) -> Unit callback that forwards each edited comment to
 * updateActionComment.
 */
package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

internal class CommentUpdater(
    private val receiver: TaskExecutionViewModel,
) : (String) -> Unit {
    override fun invoke(comment: String) {
        receiver.updateActionComment(comment)
    }
}
