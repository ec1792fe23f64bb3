/*
 * Shows the product catalog: it gets a CatalogViewModel built from the container's nomenclature
 * use case, collects its UI state, and asks it to load when the screen is entered. The search text
 * is local Compose state, and it filters the loaded items on the client. The screen stacks an
 * error dialog, the top bar and a content area. The content area shows a spinner, a "not loaded"
 * message, a "nothing found" message or the product list.
 */
package app.altalio.warehouse.futures.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.futures.catalog.data.ProductItem
import app.altalio.warehouse.futures.catalog.other.CatalogTopBar
import app.altalio.warehouse.futures.catalog.other.ProductCard
import app.altalio.warehouse.presentation.catalog.CatalogViewModel
import app.altalio.warehouse.theme.textSecondary
import app.altalio.warehouse.ui.AppMessageDialog

@Composable
fun CatalogScreen(
    appContainer: AppContainer,
    onProductClick: (ProductItem) -> Unit,
    bottomPadding: Dp
) {
    // viewModel() returns the existing instance for the current owner, so the factory only runs
    // when that instance is first created.
    val viewModel: CatalogViewModel = viewModel(
        factory = CatalogViewModel.Factory(appContainer.getNomenclatureUseCase)
    )
    // Collection pauses while the lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The search query uses plain remember, so it resets when the screen leaves composition or is
    // recreated.
    var searchQuery by remember { mutableStateOf("") }
    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.onScreenEntered()
    }

    // The filter is recomputed only when the item list or the query changes. The query is trimmed
    // first, so "  ab " searches for "ab", and a blank query returns the full list unchanged.
    val filteredItems = remember(uiState.items, searchQuery) {
        val query = searchQuery.trim()
        if (query.isBlank()) {
            uiState.items
        } else {
            uiState.items.filter { item ->
                item.matchesCatalogQuery(query)
            }
        }
    }

    // The dialog stays up as long as the state holds a message; both dismissing and confirming go
    // through dismissError.
    uiState.errorMessage?.let { message ->
        AppMessageDialog(
            title = "Ошибка загрузки справочника",
            message = message,
            confirmText = "Понятно",
            onDismiss = viewModel::dismissError,
            onConfirm = viewModel::dismissError
        )
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The top bar shows loading both for the first load and for a refresh.
        CatalogTopBar(
            isLoading = uiState.isLoading || uiState.isRefreshing,
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it },
            onRefreshClick = { viewModel.refresh() }
        )

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters. The spinner appears only while the list is still empty, so a
            // reload keeps the existing list visible. An empty filtered list also occurs when
            // there are no items, so the "nothing found" branch must come after the item check.
            when {
                uiState.isLoading && uiState.items.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .offset(y = CatalogInitialStateVerticalOffset),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }

                uiState.items.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 24.dp)
                            .offset(y = CatalogInitialStateVerticalOffset),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Номенклатура пока не загружена",
                            style = MaterialTheme.typography.bodyLarge,
                            color = textSecondary
                        )
                    }
                }

                filteredItems.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 24.dp)
                            .offset(y = CatalogEmptySearchVerticalOffset),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Ничего не найдено",
                            style = MaterialTheme.typography.bodyLarge,
                            color = textSecondary
                        )
                    }
                }

                else -> {
                    // The outer padding clears the caller's bottom bar, and the extra content
                    // padding lets the last card scroll fully into view.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(bottom = bottomPadding),
                        contentPadding = PaddingValues(bottom = 40.dp)
                    ) {
                        // Keys must be unique, since LazyColumn rejects duplicate keys. Keying by
                        // id keeps each card's state attached to its product when filtering
                        // changes positions.
                        items(
                            items = filteredItems,
                            key = { item -> item.id }
                        ) { item ->
                            ProductCard(
                                item = item,
                                onClick = { onProductClick(item) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Negative offsets move the centred content upward. The empty-search text sits slightly higher
 * than the initial states.
 */
private val CatalogInitialStateVerticalOffset = (-60).dp

private val CatalogEmptySearchVerticalOffset = (-72).dp

// Case-insensitive match against code, name or GUID.
private fun ProductItem.matchesCatalogQuery(query: String): Boolean {
    // This is a substring test, so the query "ab" matches the code "x-ab-1". It stops at the first
    // field that matches.
    return code.contains(query, ignoreCase = true) ||
        name.contains(query, ignoreCase = true) ||
        guid.contains(query, ignoreCase = true)
}
