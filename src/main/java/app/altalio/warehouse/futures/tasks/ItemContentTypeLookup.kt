package app.altalio.warehouse.futures.tasks

/**
 * Behaves like ItemContentTypeLookupAlt and maps an index to contentType(items[index]).
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
