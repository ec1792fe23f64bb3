package app.altalio.warehouse.screens

import androidx.test.core.app.ApplicationProvider
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.WarehouseApp
import app.altalio.warehouse.domain.model.AuthRequest
import app.altalio.warehouse.domain.model.AuthType
import app.altalio.warehouse.presentation.auth.AuthViewModel
import app.altalio.warehouse.presentation.tasks.TasksViewModel
import backend.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the sign-in and task-list view models hold, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {

    private lateinit var stub: BackendStub
    private lateinit var container: AppContainer

    @Before
    fun setUp() {
        stub = BackendStub.shared()
        stub.reset()
        // The container belongs to the test application, so the use cases and storage are the ones
        // the app itself uses.
        container = ApplicationProvider.getApplicationContext<WarehouseApp>().appContainer
    }

    private fun authViewModel() =
        AuthViewModel(container.authorizeUserUseCase, container.authorizeByTokenUseCase, container.deviceTokenStorage)

    /**
     * Starts a login with an empty callback, waits until loading ends and returns the resulting
     * error, or null.
     */
    private fun AuthViewModel.loginAndWait(): String? {
        login("vm-test") {}
        awaitMain { !uiState.value.isLoading }
        return uiState.value.errorMessage
    }

    private fun signedInTasksViewModel(): TasksViewModel {
        // Signs in first so the task requests are authorized, then waits for the first refresh to
        // finish.
        runBlocking { container.authorizeUserUseCase(AuthRequest(AuthType.BIN, BIN, BIN_PASSWORD, "vm-test")) }
        return TasksViewModel(container.getTasksUseCase).apply {
            refresh()
            awaitMain { !uiState.value.isRefreshing }
        }
    }

    @Test
    fun signIn_emptyFieldsAndWrongPasswordGiveTheirMessages_methodSwitchClearsAccountOnly() {
        val vm = authViewModel()
        // Empty account, then empty password, then wrong password each give their own message.
        assertEquals("Введите БИН, ИНН или логин", vm.loginAndWait())
        vm.updateAccount(BIN)
        assertEquals("Введите пароль", vm.loginAndWait())
        vm.updatePassword("wrong")
        assertEquals("Неверный пароль", vm.loginAndWait())
        // api/auth/token stays at zero, since password sign-in does not use that endpoint.
        assertEquals(0, stub.requestCount("api/auth/token"))

        // Changing the method clears the account and the error but keeps the password.
        vm.updateAuthType(AuthType.INN)
        assertEquals("", vm.uiState.value.account)
        assertEquals("wrong", vm.uiState.value.password)
        assertNull(vm.uiState.value.errorMessage)
    }

    @Test
    fun licenseDialog_prefersSavedLicenseWhileOffered_elseFirst() {
        // Saves a preferred license, logs in as the two-license operator and returns the license
        // the dialog preselects.
        fun offeredSelection(saved: String): String {
            container.deviceTokenStorage.saveSelectedLicensePublicNumber(saved)
            val vm = authViewModel()
            vm.updateAuthType(AuthType.LOGIN_PASSWORD)
            vm.updateAccount("operator")
            vm.updatePassword("operator123")
            // Login stops at the license dialog without an error.
            assertNull(vm.loginAndWait())
            val dialog = vm.uiState.value.licenseSelectionDialogState!!
            assertEquals(listOf("LIC-3001", "LIC-3002"), dialog.licensePublicNumbers)
            assertEquals("У пользователя найдено несколько активных лицензий: 2.", dialog.message)
            return dialog.selectedLicensePublicNumber
        }
        // A saved license that is offered is preselected; one that is not offered falls back to
        // the first in the list.
        assertEquals("LIC-3002", offeredSelection("LIC-3002"))
        assertEquals("LIC-3001", offeredSelection("LIC-9999"))
    }

    @Test
    fun tasksRefresh_overlappingCallIsDropped_silentRefreshHidesErrorButKeepsLists() {
        val vm = signedInTasksViewModel()
        val loads = stub.requestCount("api/tasks/getTasks")
        // The second call comes while the first is still running and is dropped, so it neither
        // shows the full-screen loader nor sends a request.
        vm.refresh()
        vm.refresh(forceFullScreenLoader = true)
        assertTrue(vm.uiState.value.isRefreshing)
        assertFalse(vm.uiState.value.isLoading)
        awaitMain { !vm.uiState.value.isRefreshing }
        assertEquals(loads + 1, stub.requestCount("api/tasks/getTasks"))

        stub.reset()
        // After the reset the refresh fails, but with showError false no message appears and the
        // three loaded tasks stay.
        vm.refresh(showError = false)
        awaitMain { !vm.uiState.value.isRefreshing }
        assertNull(vm.uiState.value.errorMessage)
        assertEquals(3, vm.uiState.value.availableTasks.size)
        // The same failure with errors shown sets a message.
        vm.refresh()
        awaitMain { !vm.uiState.value.isRefreshing }
        assertTrue(vm.uiState.value.errorMessage!!.isNotBlank())
    }

    @Test
    fun takeTask_refusedByServerShowsErrorAndOpensNothing() {
        val vm = signedInTasksViewModel()
        stub.task("DOC-0001")!!.deviceId = 999
        vm.requestStartTask("DOC-0001")
        assertEquals("DOC-0001", vm.uiState.value.pendingStartTaskId)
        vm.confirmStartTask()
        // acceptingTaskId returns to null once the request ends.
        awaitMain { vm.uiState.value.acceptingTaskId == null }

        val state = vm.uiState.value
        assertTrue(state.errorMessage!!.contains("недоступно"))
        assertNull(state.acceptedTaskId)
        // A refusal clears both the pending and the accepted task, so no task screen opens.
        assertNull(state.pendingStartTaskId)
    }
}
