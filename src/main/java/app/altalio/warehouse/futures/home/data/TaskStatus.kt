/*
 * Three task states; the mock lists use ACTIVE and COMPLETED but not AVAILABLE.
 */
package app.altalio.warehouse.futures.home.data

enum class TaskStatus {
    AVAILABLE,
    ACTIVE,
    COMPLETED
}
