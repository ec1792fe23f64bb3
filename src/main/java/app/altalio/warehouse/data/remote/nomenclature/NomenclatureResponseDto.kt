/*
 * Envelope of the nomenclature reply as parsed by Gson. success is declared non-null, while
 * status, message, count and the items list may be null.
 */
package app.altalio.warehouse.data.remote.nomenclature

import com.google.gson.annotations.SerializedName

data class NomenclatureResponseDto(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("status")
    val status: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("count")
    val count: Int?,
    @SerializedName("items")
    val items: List<NomenclatureItemDto>?
)
