/*
 * Wraps the view model as a (String) -> Unit callback that forwards each edited name to
 * updateAddedItemName.
 */
package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

internal class AddedItemNameUpdater(
    private val receiver: TaskExecutionViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        receiver.updateAddedItemName(name)
    }
}
