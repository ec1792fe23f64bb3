package app.altalio.warehouse.futures.tasks

/** Default content type of a lazy list item: none. */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
