/*
 * Immutable product record holding identifiers, a unit with its guid, and a list of barcodes.
 */
package app.altalio.warehouse.futures.catalog.data

data class ProductItem(
    val id: String,
    val name: String,
    val article: String,
    val code: String,
    val guid: String,
    val baseUnitGuid: String,
    val unit: String,
    val barcodes: List<String>
)
