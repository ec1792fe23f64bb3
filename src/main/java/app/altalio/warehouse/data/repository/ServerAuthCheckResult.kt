/*
 * Lists the four possible outcomes of one server authorization check.
 */
package app.altalio.warehouse.data.repository

sealed interface ServerAuthCheckResult {
    data object Allowed : ServerAuthCheckResult

    data object Blocked : ServerAuthCheckResult

    data object Skipped : ServerAuthCheckResult

    data object Failed : ServerAuthCheckResult
}
