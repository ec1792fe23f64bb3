/*
 * Item key function that ignores its argument and always returns null.
 */
package app.altalio.warehouse.futures.tasks

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
