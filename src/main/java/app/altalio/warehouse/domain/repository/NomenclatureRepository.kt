/*
 * Contract pairing a suspend refresh of nomenclature items, returned in an AppResult, with a
 * synchronous read of the cached list.
 */
package app.altalio.warehouse.domain.repository

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.NomenclatureItem

interface NomenclatureRepository {
    suspend fun refreshNomenclature(): AppResult<List<NomenclatureItem>>
    fun getCachedNomenclature(): List<NomenclatureItem>
}
