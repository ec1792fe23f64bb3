/*
 * Describes one task line: the product, its unit, its barcodes, and the required quantity against
 * the scanned quantity, all nullable when Gson reads them from JSON.
 */
package app.altalio.warehouse.data.remote.tasks

import com.google.gson.annotations.SerializedName

data class TaskLineDto(
    @SerializedName("task_item_id") val taskItemId: Int?,
    @SerializedName(value = "nomenclature_id", alternate = ["nomenclatura_id", "nomencldatura_id"])
    val nomenclatureId: String?,
    @SerializedName("product_name") val productName: String?,
    @SerializedName(value = "article", alternate = ["code"])
    val article: String?,
    @SerializedName("required_quantity") val requiredQuantity: Double?,
    @SerializedName("scanned_quantity") val scannedQuantity: Double?,
    @SerializedName("base_unit_guid") val baseUnitGuid: String?,
    @SerializedName("base_unit_name") val baseUnitName: String?,
    @SerializedName("barcodes") val barcodes: List<String>?,
)
