/*
 * Offers two paths to nomenclature: refresh suspends and returns the repository's AppResult, while
 * getCached reads the stored list synchronously with no suspension or error wrapping.
 */
package app.altalio.warehouse.domain.usecase.nomenclature

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.NomenclatureItem
import app.altalio.warehouse.domain.repository.NomenclatureRepository

class GetNomenclatureUseCase(
    private val repository: NomenclatureRepository
) {
    suspend fun refresh(): AppResult<List<NomenclatureItem>> =
        repository.refreshNomenclature()

    fun getCached(): List<NomenclatureItem> =
        repository.getCachedNomenclature()
}
