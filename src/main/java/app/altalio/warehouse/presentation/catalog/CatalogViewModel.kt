/*
 * Keeps catalog screen state in a StateFlow, seeded from cached nomenclature and updated through
 * the use case's refresh. onScreenEntered decides when to call refresh. refresh sets one loading
 * flag, awaits the use case, then either replaces items or keeps them and records the error. Every
 * NomenclatureItem, cached or refreshed, passes through toProductItem before reaching the UI.
 * Factory lets a ViewModelProvider build the model with its use case.
 */
package app.altalio.warehouse.presentation.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.model.NomenclatureItem
import app.altalio.warehouse.domain.usecase.nomenclature.GetNomenclatureUseCase
import app.altalio.warehouse.futures.catalog.data.ProductItem

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CatalogViewModel(
    private val getNomenclatureUseCase: GetNomenclatureUseCase,
) : ViewModel() {

    /**
     * Seeding from getCached lets the screen show items before any refresh; an empty cache makes
     * the first entry use the full-screen loader.
     */
    private val _uiState = MutableStateFlow(
        CatalogUiState(items = getNomenclatureUseCase.getCached().map { it.toProductItem() }),
    )
    val uiState: StateFlow<CatalogUiState> = _uiState.asStateFlow()
    /**
     * Counts entries for this ViewModel's lifetime and is never reset.
     */
    private var screenEnterCount = 0

    // Refreshes when the list is empty, otherwise on every 10th screen entry.
    fun onScreenEntered() {
        screenEnterCount += 1
        val shouldForceLoader = _uiState.value.items.isEmpty()
        // With items present, entries 1 to 9 return here and entry 10 refreshes with isRefreshing;
        // with an empty list, every entry refreshes with isLoading.
        if (!shouldForceLoader && screenEnterCount % 10 != 0) return
        refresh(forceFullScreenLoader = shouldForceLoader)
    }

    fun refresh(forceFullScreenLoader: Boolean = false) {
        val current = _uiState.value
        // Returns without work when either flag shows a load already running.
        if (current.isLoading || current.isRefreshing) return
        viewModelScope.launch {
            // Exactly one of the two flags becomes true, and any earlier error is cleared.
            _uiState.update {
                it.copy(
                    isLoading = forceFullScreenLoader,
                    isRefreshing = !forceFullScreenLoader,
                    errorMessage = null,
                )
            }
            when (val result = getNomenclatureUseCase.refresh()) {
                is AppResult.Success -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            items = result.data.map { element -> element.toProductItem() },
                            errorMessage = null,
                        )
                    }
                }

                is AppResult.Error -> {
                    // Items are left as they were, so the previous list stays visible with the
                    // message.
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            errorMessage = result.message,
                        )
                    }
                }
            }
        }
    }

    fun dismissError() {
        // Clears only the message; items and loading flags stay untouched.
        _uiState.update { it.copy(errorMessage = null) }
    }

    class Factory(
        private val getNomenclatureUseCase: GetNomenclatureUseCase,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CatalogViewModel(getNomenclatureUseCase) as T
        }
    }
}

/**
 * Nullable text fields become empty strings and the id becomes a string, so these ProductItem
 * fields never carry null.
 */
private fun NomenclatureItem.toProductItem(): ProductItem {
    return ProductItem(
        id = id.toString(),
        name = name,
        article = article.orEmpty(),
        code = code.orEmpty(),
        guid = guid.orEmpty(),
        baseUnitGuid = baseUnitGuid.orEmpty(),
        unit = baseUnitName.orEmpty(),
        barcodes = barcodes,
    )
}
