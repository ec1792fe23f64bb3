package app.altalio.warehouse.futures.tasks

/**
 * Behaves like ItemKeyLookupAlt and maps an index to key(items[index]).
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items.get(index))
}
