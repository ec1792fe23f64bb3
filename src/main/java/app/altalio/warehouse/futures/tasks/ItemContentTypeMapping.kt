package app.altalio.warehouse.futures.tasks

/** Maps a lazy list index to the content type of the item at that index. */
internal class ItemContentTypeMapping(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * index must be within items; a null item reaches contentType unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
