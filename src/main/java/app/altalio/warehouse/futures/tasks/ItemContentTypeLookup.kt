package app.altalio.warehouse.futures.tasks

/**
 * Turns an item-based content-type function into an index-based one: maps a lazy list index to
 * the content type of the item at that index.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; a null item reaches contentType
     * unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
