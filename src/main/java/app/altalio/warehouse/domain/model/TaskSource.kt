/*
 * Tags a task with the one of two lists, AVAILABLE or MY, it belongs to.
 */
package app.altalio.warehouse.domain.model

enum class TaskSource {
    AVAILABLE,
    MY,
}
