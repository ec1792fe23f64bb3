/*
 * Builds a NomenclatureItemDto from a JSON object by hand. Each scalar field is read through
 * stringValue, so a missing, null or non-primitive value becomes null instead of failing the
 * parse. Barcodes are handed to the Gson context instead.
 */
package app.altalio.warehouse.data.remote.nomenclature

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type

class NomenclatureItemDtoDeserializer : JsonDeserializer<NomenclatureItemDto> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): NomenclatureItemDto {
        val obj = json.asJsonObject

        // The first of these keys that holds a primitive wins, so {"nomenclature_id": null,
        // "nomenclatura_id": "A1"} yields "A1".
        val id = obj.stringValue("nomenclature_id")
            ?: obj.stringValue("nomencldatura_id")
            ?: obj.stringValue("nomenclatura_id")
        // name is non-null in the DTO, so a missing or null name becomes an empty string.
        val name = obj.stringValue("name").orEmpty()
        val code = obj.stringValue("code")
        val baseUnitGuid = obj.stringValue("base_unit_guid")
        val baseUnitName = obj.stringValue("base_unit_name")
        val barcodes: List<String>? = context.deserialize(obj.get("barcodes"), List::class.java)

        return NomenclatureItemDto(
            id = id,
            name = name,
            code = code,
            baseUnitGuid = baseUnitGuid,
            baseUnitName = baseUnitName,
            barcodes = barcodes
        )
    }

    // Returns the field as a string, or null when it is missing, JSON null or not a primitive.
    private fun JsonObject.stringValue(name: String): String? {
        val value = get(name)?.takeIf { !it.isJsonNull } ?: return null
        // Numbers and booleans come back as their text, so 42 becomes "42".
        val primitive = value as? JsonPrimitive ?: return null
        return try {
            primitive.asString
        } catch (e: JsonSyntaxException) {
            null
        }
    }
}
