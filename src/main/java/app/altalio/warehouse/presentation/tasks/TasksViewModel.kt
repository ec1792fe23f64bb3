/*
 * Holds the task screen's state in a StateFlow that starts from the use case's cached lists, and
 * moves it through loading, refreshing, errors and a start-task flow. refresh and confirmStartTask
 * each launch a coroutine on viewModelScope that calls GetTasksUseCase. Each then rebuilds the
 * state from the result or from the cache through toUi and toState. Starting a task runs in order:
 * requestStartTask sets a pending id, confirmStartTask turns it into an accepting id and, on
 * success, an accepted id, and consumeAcceptedTask clears both.
 */
package app.altalio.warehouse.presentation.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.domain.usecase.tasks.GetTasksUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TasksViewModel(
    private val getTasksUseCase: GetTasksUseCase
) : ViewModel() {
    private val _uiState = MutableStateFlow(getTasksUseCase.cached.toUi().toState())
    val uiState: StateFlow<TasksUiState> = _uiState.asStateFlow()

    fun onScreenEntered() {
        // Loads only when the state reports empty, so a screen with cached lists shows them
        // without a full-screen loader.
        if (_uiState.value.isEmpty) {
            refresh(forceFullScreenLoader = true)
        }
    }

    fun refresh(forceFullScreenLoader: Boolean = false, showError: Boolean = true) {
        val currentState = _uiState.value
        // A load already under way makes this call do nothing.
        if (currentState.isLoading || currentState.isRefreshing) return

        viewModelScope.launch {
            _uiState.update {
                // Exactly one indicator is set: forceFullScreenLoader = true gives isLoading true
                // and isRefreshing false, and false gives the reverse.
                it.copy(
                    isLoading = forceFullScreenLoader,
                    isRefreshing = !forceFullScreenLoader,
                    errorMessage = null
                )
            }

            when (val result = getTasksUseCase.refresh()) {
                is AppResult.Success -> {
                    // The lists are replaced; a pending start dialog and an acceptance in
                    // progress or not yet consumed are kept.
                    _uiState.update {
                        result.data.toUi().toState().copy(
                            isLoading = false,
                            isRefreshing = false,
                            errorMessage = null,
                            pendingStartTaskId = it.pendingStartTaskId,
                            acceptingTaskId = it.acceptingTaskId,
                            acceptedTaskId = it.acceptedTaskId
                        )
                    }
                }
                is AppResult.Error -> {
                    // With showError false, a failed background refresh quietly falls back to the
                    // cached lists.
                    val cachedState = getTasksUseCase.cached.toUi().toState().copy(
                        isLoading = false,
                        isRefreshing = false
                    )
                    // The lists come from the cache; a pending start dialog and an acceptance in
                    // progress or not yet consumed are kept.
                    _uiState.update {
                        cachedState.copy(
                            errorMessage = if (showError) result.message else null,
                            pendingStartTaskId = it.pendingStartTaskId,
                            acceptingTaskId = it.acceptingTaskId,
                            acceptedTaskId = it.acceptedTaskId
                        )
                    }
                }
            }
        }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun requestStartTask(taskId: String) {
        // A start request is ignored while acceptingTaskId is set.
        if (_uiState.value.acceptingTaskId != null) return
        _uiState.update { it.copy(pendingStartTaskId = taskId) }
    }

    fun dismissStartTaskDialog() {
        _uiState.update { it.copy(pendingStartTaskId = null) }
    }

    fun confirmStartTask() {
        // Without a pending id from requestStartTask there is nothing to confirm.
        val taskId = _uiState.value.pendingStartTaskId ?: return
        if (_uiState.value.acceptingTaskId != null) return

        viewModelScope.launch {
            // Clearing the pending id closes the dialog, and setting acceptingTaskId blocks
            // further start requests until the call ends.
            _uiState.update {
                it.copy(
                    pendingStartTaskId = null,
                    acceptingTaskId = taskId,
                    errorMessage = null
                )
            }

            when (val result = getTasksUseCase.acceptTask(taskId)) {
                is AppResult.Success -> {
                    val cachedState = getTasksUseCase.cached.toUi().toState()
                    _uiState.update {
                        // The state is rebuilt from the cache, so every field other than the lists
                        // and acceptedTaskId takes TasksUiState's default instead of its current
                        // value.
                        cachedState.copy(
                            acceptedTaskId = taskId
                        )
                    }
                }
                is AppResult.Error -> {
                    // Releasing acceptingTaskId lets the user try again, and the pending dialog
                    // stays closed because the state comes from the cache.
                    val cachedState = getTasksUseCase.cached.toUi().toState().copy(
                        acceptingTaskId = null
                    )
                    _uiState.update {
                        cachedState.copy(errorMessage = result.message)
                    }
                }
            }
        }
    }

    fun consumeAcceptedTask() {
        // Called once the accepted task has been handled, so that a new start can be requested.
        _uiState.update { it.copy(acceptingTaskId = null, acceptedTaskId = null) }
    }

    class Factory(
        private val getTasksUseCase: GetTasksUseCase
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any requested class gets a TasksViewModel, and the cast is unchecked.
            return TasksViewModel(getTasksUseCase) as T
        }
    }
}

/**
 * Maps only the three lists, so every other state field keeps TasksUiState's default.
 */
private fun TaskListsUi.toState(): TasksUiState {
    return TasksUiState(
        availableTasks = availableTasks,
        activeTasks = activeTasks,
        completedTasks = completedTasks
    )
}
