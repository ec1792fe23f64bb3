/*
 * Hosts the home screen's body and its bottom navigation items, driven by state the caller owns.
 * selectedBottomTab decides which tab screen is composed. selectedProduct links the catalog to a
 * details dialog: a catalog tap writes it and the dialog's dismiss clears it. Because both states
 * are held outside, the chosen tab and product survive recompositions here. The bar items report
 * taps back without changing the tab themselves.
 */
package app.altalio.warehouse.futures.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.futures.catalog.CatalogScreen
import app.altalio.warehouse.futures.catalog.data.ProductItem
import app.altalio.warehouse.futures.catalog.other.ProductDetailDialog
import app.altalio.warehouse.futures.home.other.HomeTab
import app.altalio.warehouse.futures.tasks.TasksScreen
import app.altalio.warehouse.theme.gray100
import app.altalio.warehouse.theme.gray500
import app.altalio.warehouse.theme.textPrimary
import kotlinx.coroutines.CoroutineScope

/**
 * The selected tab's screen; a chosen catalog product is shown in its details dialog until it is
 * dismissed.
 */
@Composable
fun HomeScreenContent(
    appContainer: AppContainer,
    pagerState: PagerState,
    scope: CoroutineScope,
    navController: NavController,
    openTasksRequest: Int,
    pushTasksRefreshRequest: Int,
    navBarPadding: Dp,
    onLogoutToAuth: () -> Unit,
    selectedBottomTab: MutableState<HomeTab>,
    selectedProduct: MutableState<ProductItem?>,
) {
    // Only the selected tab's screen is composed, and hidden tabs are not composed at all.
    // navBarPadding is passed to each screen as its bottom padding.
    when (selectedBottomTab.value) {
        HomeTab.TASKS -> TasksScreen(
            appContainer = appContainer,
            pagerState = pagerState,
            scope = scope,
            navController = navController,
            openAvailableTasksRequest = openTasksRequest,
            pushTasksRefreshRequest = pushTasksRefreshRequest,
            bottomContentPadding = navBarPadding,
        )

        HomeTab.CATALOG -> CatalogScreen(
            appContainer = appContainer,
            onProductClick = { selectedProduct.value = it },
            bottomPadding = navBarPadding,
        )

        HomeTab.PROFILE -> ProfileScreen(
            appContainer = appContainer,
            bottomPadding = navBarPadding,
            onLogout = onLogoutToAuth,
        )
    }

    // The dialog comes after the when, so it appears over whichever tab is showing. It stays open
    // even if the tab changes while a product is set.
    selectedProduct.value?.let { product ->
        ProductDetailDialog(
            product = product,
            onDismiss = { selectedProduct.value = null },
        )
    }
}

/**
 * One bottom bar item per HomeTab, in declaration order.
 */
@Composable
fun RowScope.HomeBottomBarItems(
    selectedTab: HomeTab,
    onTabClick: (HomeTab) -> Unit,
) {
    // entries follows declaration order, so reordering HomeTab reorders the bar. An item counts as
    // selected when it equals selectedTab, and a tap is only reported, leaving the caller to
    // update the tab.
    HomeTab.entries.forEach { tab ->
        NavigationBarItem(
            selected = tab == selectedTab,
            onClick = { onTabClick(tab) },
            icon = {
                Icon(
                    painter = painterResource(id = tab.iconResId),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
            },
            label = { Text(text = stringResource(id = tab.labelRes)) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = textPrimary,
                selectedTextColor = textPrimary,
                indicatorColor = gray100,
                unselectedIconColor = gray500,
                unselectedTextColor = gray500,
            ),
        )
    }
}
