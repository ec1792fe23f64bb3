/*
 * Builds the home screen: a Scaffold with a floating bottom navigation bar above the main content.
 * HomeScreen keeps the selected tab and the selected product as remembered state. It shows the tab
 * in HomeBottomBar and updates it from tab clicks. Both state holders, a three-page pager state
 * and a coroutine scope go to HomeScreenContent, along with the caller's request counters.
 */
package app.altalio.warehouse.futures.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.futures.catalog.data.ProductItem
import app.altalio.warehouse.futures.home.other.HomeTab
import app.altalio.warehouse.theme.surface

@Composable
fun HomeScreen(
    navController: NavController,
    appContainer: AppContainer,
    openTasksRequest: Int = 0,
    pushTasksRefreshRequest: Int = 0,
    onLogoutToAuth: () -> Unit = {},
) {
    // Bottom system-bar inset plus 40dp, e.g. a 24dp inset gives 64dp, handed to the content as
    // bottom spacing.
    val navBarPadding: Dp =
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 40.dp
    // Starts on page 0 with a fixed count of three pages.
    val pagerState = rememberPagerState(
        initialPage = 0,
        pageCount = { 3 },
    )
    val scope = rememberCoroutineScope()

    // The state holders themselves are passed down, so HomeScreenContent reads and writes the same
    // state the bottom bar shows.
    val selectedBottomTab = remember { mutableStateOf(HomeTab.TASKS) }
    val selectedProduct = remember { mutableStateOf<ProductItem?>(null) }

    // A new positive request closes any open product and returns to the tasks tab.
    LaunchedEffect(openTasksRequest) {
        // Skips the default 0. The effect restarts only when the key changes, so each request
        // needs a new value, and repeating the same value acts once.
        if (openTasksRequest > 0) {
            selectedProduct.value = null
            selectedBottomTab.value = HomeTab.TASKS
        }
    }

    Scaffold(
        bottomBar = {
            HomeBottomBar(
                selectedTab = selectedBottomTab.value,
                onTabClick = { tab ->
                    selectedBottomTab.value = tab
                },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) {
        HomeScreenContent(
            appContainer = appContainer,
            pagerState = pagerState,
            scope = scope,
            navController = navController,
            openTasksRequest = openTasksRequest,
            pushTasksRefreshRequest = pushTasksRefreshRequest,
            navBarPadding = navBarPadding,
            onLogoutToAuth = onLogoutToAuth,
            selectedBottomTab = selectedBottomTab,
            selectedProduct = selectedProduct,
        )
    }
}

@Composable
fun HomeBottomBar(
    selectedTab: HomeTab,
    onTabClick: (HomeTab) -> Unit,
) {
    // The margins sit outside and the navigation-bar inset is added inside them, lifting the bar
    // above the system bar.
    Box(
        modifier = Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 6.dp)
            .fillMaxWidth()
            .navigationBarsPadding(),
    ) {
        // Shadow and Surface use the same extraLarge shape, so the shadow follows the rounded
        // corners.
        Surface(
            modifier = Modifier.shadow(
                elevation = 3.dp,
                shape = MaterialTheme.shapes.extraLarge,
                spotColor = Color.Black.copy(alpha = 0.3f),
            ),
            shape = MaterialTheme.shapes.extraLarge,
            color = surface,
        ) {
            // Zero tonal elevation and the Surface's color keep the bar from being tinted
            // differently from its rounded container.
            NavigationBar(
                modifier = Modifier
                    .height(56.dp)
                    .padding(top = 6.dp),
                containerColor = surface,
                tonalElevation = 0.dp,
            ) {
                // Receives the selected tab and click callback unchanged.
                HomeBottomBarItems(
                    selectedTab = selectedTab,
                    onTabClick = onTabClick,
                )
            }
        }
    }
}
