/*
 * Builds the app's Compose navigation graph, which starts on the auth route and moves to home
 * after login or when a tasks request arrives from outside. A shared barcode flow is collected for
 * as long as the host lives, and a scan that arrives while the task detail route is not showing
 * opens a dialog asking the user to open a task first. The task detail screen reports back by
 * writing keys into the previous back stack entry's saved state handle. Logout pops the whole
 * stack and returns to auth.
 */
package app.altalio.warehouse.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.futures.AuthScreen
import app.altalio.warehouse.futures.tasks.TaskExecutionScreen
import app.altalio.warehouse.service.BarcodeScanService
import app.altalio.warehouse.ui.AppMessageDialog
import app.altalio.warehouse.futures.home.HomeScreen

@Composable
fun AppNavHost(
    appContainer: AppContainer,
    openTasksRequest: Int,
    pushTasksRefreshRequest: Int,
    onLoginSuccess: () -> Unit,
) {
    val navController = rememberNavController()
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // The collector below starts once with a Unit key, so it reads the route through this holder
    // to get the latest value rather than the one from first composition.
    val currentRouteState = rememberUpdatedState(currentRoute)
    val scanTaskRequiredMessageVisible = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        BarcodeScanService.barcodeFlow.collect {
            // The comparison uses the route template with its placeholder, because
            // destination.route holds the pattern and not the filled-in path.
            if (currentRouteState.value != "task_detail/{taskId}") {
                scanTaskRequiredMessageVisible.value = true
            }
        }
    }

    fun openTasks() {
        // Without a stored device token nothing happens, so a request that arrives before login
        // leaves the user on auth.
        if (!appContainer.deviceTokenStorage.hasDeviceToken()) return
        // popBackStack returns false when home is not on the stack. Only then is home navigated
        // to, with auth removed and launchSingleTop preventing a second home on top.
        if (!navController.popBackStack("home", inclusive = false)) {
            navController.navigate("home") {
                popUpTo("auth") { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // The effect is keyed on the counter, so each increment runs it again. The starting value of
    // zero is skipped, so no navigation happens on first composition.
    LaunchedEffect(openTasksRequest) {
        if (openTasksRequest > 0) {
            openTasks()
        }
    }

    if (scanTaskRequiredMessageVisible.value) {
        AppMessageDialog(
            title = "Сканирование",
            message = "Для сканирования выберите активную задачу и откройте её просмотр.",
            confirmText = "Понятно",
            onConfirm = { scanTaskRequiredMessageVisible.value = false },
            onDismiss = { scanTaskRequiredMessageVisible.value = false }
        )
    }

    NavHost(navController = navController, startDestination = "auth") {
        composable("auth") {
            AuthScreen(
                appContainer = appContainer,
                onLoginSuccess = {
                    onLoginSuccess()
                    navController.navigate("home") {
                        // Removing auth itself means pressing back on home does not return to the
                        // login screen.
                        popUpTo("auth") { inclusive = true }
                    }
                }
            )
        }

        composable("home") {
            HomeScreen(
                navController = navController,
                appContainer = appContainer,
                openTasksRequest = openTasksRequest,
                pushTasksRefreshRequest = pushTasksRefreshRequest,
                onLogoutToAuth = {
                    appContainer.logout()
                    navController.navigate("auth") {
                        // Popping up to 0 inclusively clears every earlier entry, so after logout
                        // the stack holds only auth.
                        popUpTo(0) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            )
        }

        composable(
            route = "task_detail/{taskId}"
        ) { backStackEntry ->
            val taskId = backStackEntry.arguments?.getString("taskId").orEmpty()
            // The task comes from a cache. A null result, which includes an absent id that became
            // an empty string, shows the not-found text.
            val task = appContainer.getTasksUseCase.getCachedTask(taskId)

            val returnToHome = {
                if (!navController.popBackStack("home", inclusive = false)) {
                    navController.navigate("home") {
                        // Unlike the login path, auth is kept here (inclusive false), and only
                        // entries above it are removed before home is added.
                        popUpTo("auth") { inclusive = false }
                        launchSingleTop = true
                    }
                }
            }

            // Completing and closing share the same return path. Both saved state writes do
            // nothing when there is no previous entry.
            if (task != null) {
                TaskExecutionScreen(
                    appContainer = appContainer,
                    task = task,
                    onCompleted = returnToHome,
                    onClose = returnToHome,
                    onTaskListInvalidated = {
                        navController.previousBackStackEntry
                            ?.savedStateHandle
                            ?.set("tasks_refresh_required", true)
                    },
                    onOpenTasks = {
                        navController.previousBackStackEntry
                            ?.savedStateHandle
                            ?.set(
                                "tasks_open_active_task_id",
                                taskId
                            )
                    }
                )
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Задание не найдено")
                }
            }
        }


        // The catalog and exchange routes show only a titled placeholder, while the analysis route
        // has its own screen.
        composable("catalog") { PlaceholderScreen(title = "Каталог") }
        composable("analysis") {
            AnalysisScreen()
        }
        composable("exchange") { PlaceholderScreen(title = "Обмен данными") }
    }
}
