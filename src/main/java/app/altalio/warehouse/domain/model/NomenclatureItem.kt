/*
 * Item record with required id and name, nullable article, code, guid and base-unit fields, and a
 * barcode list.
 */
package app.altalio.warehouse.domain.model

data class NomenclatureItem(
    val id: String,
    val name: String,
    val article: String?,
    val code: String?,
    val guid: String?,
    val baseUnitGuid: String?,
    val baseUnitName: String?,
    val barcodes: List<String>
)
