/*
 * Result wrapper: either Success holding data, or Error with a message, optional status and a list
 * of added items not found.
 */
package app.altalio.warehouse.core.result

sealed interface AppResult<out T> {
    data class Success<T>(val data: T) : AppResult<T>
    data class Error(
        val message: String,
        val status: String? = null,
        val addedItemsNotFound: List<String> = emptyList()
    ) : AppResult<Nothing>
}
