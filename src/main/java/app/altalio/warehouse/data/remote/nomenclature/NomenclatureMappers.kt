package app.altalio.warehouse.data.remote.nomenclature

import app.altalio.warehouse.domain.model.NomenclatureItem

/**
 * Items without a non-blank id are dropped, and the same id fills both id and guid.
 */
fun NomenclatureResponseDto.toDomain(): List<NomenclatureItem> =
    items.orEmpty().mapNotNull { item ->
        val id = item.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null

        NomenclatureItem(
            id = id,
            name = item.name,
            article = null,
            code = item.code,
            guid = id,
            baseUnitGuid = item.baseUnitGuid,
            baseUnitName = item.baseUnitName,
            barcodes = item.barcodes.orEmpty()
        )
    }
