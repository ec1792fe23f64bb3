/*
 * Gson reply model for the auth check; auth stays null if the field is absent.
 */
package app.altalio.warehouse.data.remote.serverauth

import com.google.gson.annotations.SerializedName

data class ServerAuthResponseDto(
    @SerializedName("auth") val auth: Int?,
)
