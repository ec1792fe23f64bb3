/*
 * Lists the kinds of task action that need user confirmation.
 */
package app.altalio.warehouse.presentation.currentTask

enum class TaskConfirmation {
    ACCEPT,
    CANCEL,
    SYNC,
    COMPLETE,
    COMPLETE_WITH_INCOMPLETE,
}
