package app.altalio.warehouse.futures.tasks

/** Maps a lazy list index to the key of the item at that index. */
internal class ItemKeyMapping(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * index must be within items; a null item reaches key unchanged.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
