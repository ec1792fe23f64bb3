/*
 * Catalog screen snapshot: full-screen loading, background refresh, product list and an optional
 * error message.
 */
package app.altalio.warehouse.presentation.catalog

import app.altalio.warehouse.futures.catalog.data.ProductItem

data class CatalogUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val items: List<ProductItem> = emptyList(),
    val errorMessage: String? = null,
)
