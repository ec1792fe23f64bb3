package app.altalio.warehouse.futures.tasks

/** Default key of a lazy list item: none. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
