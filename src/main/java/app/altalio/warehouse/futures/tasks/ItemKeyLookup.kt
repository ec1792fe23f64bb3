/*
 * Adapts an item-based key function into an index-based one for lazy lists.
 */
package app.altalio.warehouse.futures.tasks

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
