package app.altalio.warehouse.futures.tasks

/** Default content type of a lazy list item: none. */
internal object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
