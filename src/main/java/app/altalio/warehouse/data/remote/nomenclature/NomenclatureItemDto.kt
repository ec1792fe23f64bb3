/*
 * Holds one nomenclature record read from JSON by Gson. The id is accepted under any of three key
 * names, and every field except name is nullable.
 */
package app.altalio.warehouse.data.remote.nomenclature

import com.google.gson.annotations.SerializedName

data class NomenclatureItemDto(
    @SerializedName(value = "nomenclature_id", alternate = ["nomencldatura_id", "nomenclatura_id"])
    val id: String?,
    @SerializedName("name")
    val name: String,
    @SerializedName("code")
    val code: String?,
    @SerializedName("base_unit_guid")
    val baseUnitGuid: String?,
    @SerializedName("base_unit_name")
    val baseUnitName: String?,
    @SerializedName("barcodes")
    val barcodes: List<String>?
)
