/*
 * Shows the warehouse task screen: a top bar, a three-tab segmented control and a horizontal pager
 * with lists of available, active and completed tasks, all read from one TasksViewModel state.
 * Refreshes come from several sources: entering the screen, a two-minute timer, the refresh
 * button, Int request counters from the caller, and keys that other screens write into this back
 * stack entry's savedStateHandle. A push-driven refresh sets a local flag, and a separate effect
 * waits until loading ends, then scrolls all three lists to the top. Dialogs for errors, start
 * confirmation and task acceptance are shown from state fields, and an accepted task id leads to
 * navigation to its detail route.
 */
package app.altalio.warehouse.futures.tasks

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.R
import app.altalio.warehouse.futures.home.data.TaskItem
import app.altalio.warehouse.navigation.Routes
import app.altalio.warehouse.presentation.tasks.TasksViewModel
import app.altalio.warehouse.theme.textSecondary
import app.altalio.warehouse.ui.AppConfirmDialog
import app.altalio.warehouse.ui.AppLoadingDialog
import app.altalio.warehouse.ui.AppMessageDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.altalio.warehouse.futures.home.AnimatedSegmentedControl
import app.altalio.warehouse.futures.home.TaskTopBar

/**
 * Delay between silent background refreshes: 120,000 ms is two minutes.
 */
private const val TASKS_AUTO_REFRESH_INTERVAL_MS = 120_000L

/**
 * The pager state and scope come from the caller, so page indices 0, 1 and 2 must match the three
 * labels and the `when` branches below. The two request parameters work as counters: each new
 * positive value triggers one handling, and 0 means no request.
 */
@Composable
fun TasksScreen(
    appContainer: AppContainer,
    pagerState: PagerState,
    scope: CoroutineScope,
    navController: NavController,
    openAvailableTasksRequest: Int = 0,
    pushTasksRefreshRequest: Int = 0,
    bottomContentPadding: Dp,
) {
    // The factory receives only the tasks use case from the container, so the view model gets its
    // data through that use case.
    val viewModel: TasksViewModel = viewModel(
        factory = TasksViewModel.Factory(appContainer.getTasksUseCase),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered per navController, so it is bound to whichever back stack entry is current at
    // first composition. If there is no entry, this is null and the collector below does nothing.
    val refreshFlow = remember(navController) {
        navController.currentBackStackEntry?.savedStateHandle
            ?.getStateFlow("tasks_refresh_required", false)
    }
    val openActiveTaskFlow = remember(navController) {
        navController.currentBackStackEntry?.savedStateHandle
            ?.getStateFlow<String?>("tasks_open_active_task_id", null)
    }
    val availableTasksListState = rememberLazyListState()
    // Each tab keeps its own list state, so switching pages keeps each tab's scroll position.
    val activeTasksListState = rememberLazyListState()
    val completedTasksListState = rememberLazyListState()
    // Set only by a push refresh and cleared once the lists have been scrolled to the top.
    var scrollToTopAfterPushRefresh by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        viewModel.onScreenEntered()
    }

    // Periodic background refresh.
    LaunchedEffect(viewModel) {
        // The loop never ends on its own; it stops only when the effect is cancelled as the screen
        // leaves composition. showError = false keeps failed background refreshes from opening the
        // error dialog.
        while (true) {
            delay(TASKS_AUTO_REFRESH_INTERVAL_MS)
            viewModel.refresh(showError = false)
        }
    }

    // Switch to the Available tab, scroll it to the top and refresh when requested.
    LaunchedEffect(openAvailableTasksRequest) {
        if (openAvailableTasksRequest <= 0) return@LaunchedEffect
        pagerState.scrollToPage(0)
        availableTasksListState.scrollToItem(0)
        // uiState is read when the effect starts, so the full-screen loader is forced only if no
        // tasks were loaded at that moment.
        viewModel.refresh(forceFullScreenLoader = uiState.isEmpty, showError = true)
    }

    LaunchedEffect(pushTasksRefreshRequest) {
        if (pushTasksRefreshRequest > 0) {
            Log.d("WarehousePush", "Tasks screen refresh requested by push")
            // The flag is set before refresh so that the scrolling effect below waits for this
            // refresh rather than acting on the old lists.
            scrollToTopAfterPushRefresh = true
            viewModel.refresh(forceFullScreenLoader = uiState.isEmpty, showError = false)
        }
    }

    // Scroll all lists to the top once a push-triggered refresh has finished.
    LaunchedEffect(
        scrollToTopAfterPushRefresh,
        uiState.isLoading,
        uiState.isRefreshing,
        uiState.availableTasks.firstOrNull()?.id,
        uiState.activeTasks.firstOrNull()?.id,
        uiState.completedTasks.firstOrNull()?.id,
    ) {
        // Loading flags and first-item ids are keys, so the effect reruns when a refresh finishes
        // or the top of any list changes. It returns early while the flag is off or loading is
        // still in progress.
        if (!scrollToTopAfterPushRefresh || uiState.isLoading || uiState.isRefreshing) return@LaunchedEffect

        availableTasksListState.scrollToItem(0)
        activeTasksListState.scrollToItem(0)
        completedTasksListState.scrollToItem(0)
        // Clearing the flag keeps later list updates from scrolling the user back to the top.
        scrollToTopAfterPushRefresh = false
    }

    LaunchedEffect(refreshFlow) {
        // A StateFlow emits its current value on collection, so a true flag already waiting when
        // the screen appears is handled straight away.
        refreshFlow?.collect { refreshRequired ->
            if (refreshRequired) {
                viewModel.refresh()
                // The key is reset to false so the same request does not trigger another refresh.
                navController.currentBackStackEntry?.savedStateHandle?.set("tasks_refresh_required", false)
            }
        }
    }
    LaunchedEffect(openActiveTaskFlow) {
        openActiveTaskFlow?.collect { taskId ->
            if (!taskId.isNullOrBlank()) {
                viewModel.refresh(forceFullScreenLoader = false, showError = true)
                // Removing the id keeps it from being handled again, and the pager then moves to
                // page 1, the active tab.
                navController.currentBackStackEntry?.savedStateHandle?.remove<String>("tasks_open_active_task_id")
                pagerState.scrollToPage(1)
            }
        }
    }
    LaunchedEffect(uiState.acceptedTaskId) {
        // The effect is keyed on the id, so it navigates once for each new accepted id.
        // consumeAcceptedTask is then called on the view model.
        val taskId = uiState.acceptedTaskId ?: return@LaunchedEffect
        navController.navigate(Routes.taskDetail(taskId))
        viewModel.consumeAcceptedTask()
    }

    if (uiState.errorMessage != null) {
        // Both the confirm and the dismiss action call dismissError, so the dialog stays visible
        // until errorMessage is cleared.
        AppMessageDialog(
            title = "Ошибка загрузки заданий",
            message = uiState.errorMessage.orEmpty(),
            confirmText = "Понятно",
            onConfirm = viewModel::dismissError,
            onDismiss = viewModel::dismissError,
        )
    }

    uiState.pendingStartTaskId?.let {
        // Shown while a start request is pending. On the available tab, requestStartTask is the
        // source of that request.
        AppConfirmDialog(
            title = "Подтвердите начало",
            message = "Принять задачу в работу?",
            confirmText = "Подтвердить",
            dismissText = "Отмена",
            onConfirm = viewModel::confirmStartTask,
            onDismiss = viewModel::dismissStartTaskDialog,
        )
    }

    if (uiState.acceptingTaskId != null) {
        // This dialog has no callbacks, so it can be closed only by a change in acceptingTaskId.
        AppLoadingDialog(
            title = "Принимаем задачу",
            message = "Пожалуйста, подождите…",
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TaskTopBar(
            isRefreshing = uiState.isLoading || uiState.isRefreshing,
            onRefreshClick = { viewModel.refresh(forceFullScreenLoader = uiState.isEmpty) },
        )
        AnimatedSegmentedControl(
            labels = listOf(
                stringResource(R.string.tab_available),
                stringResource(R.string.tab_active),
                stringResource(R.string.tab_completed),
            ),
            selectedIndex = pagerState.currentPage,
            onSelect = { scope.launch { pagerState.animateScrollToPage(it) } },
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            if (uiState.isLoading && uiState.isEmpty) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier.offset(y = (-54).dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            } else {
                when (page) {
                    // Only the available tab passes onTaskAction, so items on the other tabs get a
                    // null action.
                    0 -> TaskList(
                        tasks = uiState.availableTasks,
                        listState = availableTasksListState,
                        bottomContentPadding = bottomContentPadding,
                        emptyMessage = "Нет доступных заданий",
                        onTaskAction = { viewModel.requestStartTask(it.id) },
                        onTaskClick = { navController.navigate(Routes.taskDetail(it.id)) },
                    )

                    1 -> TaskList(
                        tasks = uiState.activeTasks,
                        listState = activeTasksListState,
                        bottomContentPadding = bottomContentPadding,
                        emptyMessage = "Нет активных заданий",
                        onTaskClick = { navController.navigate(Routes.taskDetail(it.id)) },
                    )

                    2 -> TaskList(
                        tasks = uiState.completedTasks,
                        listState = completedTasksListState,
                        bottomContentPadding = bottomContentPadding,
                        emptyMessage = "Нет завершенных заданий",
                        onTaskClick = { navController.navigate(Routes.taskDetail(it.id)) },
                    )
                }
            }
        }
    }
}

/**
 * Shows either a centred empty message or a lazy list of task items with a callback for item taps
 * and an optional action callback.
 */
@Composable
fun TaskList(
    tasks: List<TaskItem>,
    listState: LazyListState,
    bottomContentPadding: Dp,
    emptyMessage: String,
    onTaskAction: ((TaskItem) -> Unit)? = null,
    onTaskClick: (TaskItem) -> Unit,
) {
    // With no tasks, the function returns before the LazyColumn is created, so listState is not
    // attached and any scrollToItem calls have no list to act on.
    if (tasks.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .offset(y = (-54).dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = emptyMessage,
                style = MaterialTheme.typography.bodyLarge,
                color = textSecondary,
            )
        }
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 12.dp, bottom = bottomContentPadding + 40.dp),
    ) {
        // Items are keyed by id, so an item's state follows its task when a refresh reorders the
        // list. Ids must be unique within a list, because LazyColumn rejects duplicate keys.
        items(tasks, key = { it.id }) { task ->
            TaskListItem(
                task = task,
                onTaskAction = onTaskAction,
                onTaskClick = onTaskClick,
            )
        }
    }
}
