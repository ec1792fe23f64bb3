/*
 * Builds the profile screen: a name header with an edit action, a card of license details, and a
 * top-right menu to refresh the license, open settings or log out. Data flows one way.
 * ProfileViewModel's uiState drives the loading dialogs, the message dialog and the detail rows.
 * Local remembered flags control the menu, the logout confirmation and the name editor. User
 * actions go either to the view model (refreshLicense, saveProfileName, dismissDialog) or to the
 * caller through onSettingsClick and onLogout. ProfileInfoRow lays out one label and value pair of
 * the card.
 */
package app.altalio.warehouse.futures.home

import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.presentation.profile.ProfileViewModel
import app.altalio.warehouse.theme.gray100
import app.altalio.warehouse.theme.gray300
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary
import app.altalio.warehouse.ui.AppConfirmDialog
import app.altalio.warehouse.ui.AppLoadingDialog
import app.altalio.warehouse.ui.AppMessageDialog

/**
 * Stateless toward its caller except for the callbacks: navigation and logout are never performed
 * here, only requested through onSettingsClick and onLogout, while license and name work is
 * delegated to the view model built from appContainer's use cases.
 */
@Composable
fun ProfileScreen(
    appContainer: AppContainer,
    bottomPadding: Dp,
    onBack: () -> Unit = {},
    onAbout: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onLogout: () -> Unit = {}
) {
    val context = LocalContext.current
    // The factory is used only when no ProfileViewModel exists yet in the current
    // ViewModelStoreOwner; on recomposition or configuration change the existing instance is
    // returned and a different appContainer has no effect.
    val viewModel: ProfileViewModel = viewModel(
        factory = ProfileViewModel.Factory(
            getCurrentLicenseUseCase = appContainer.getCurrentLicenseUseCase,
            getStoredLicenseInfoUseCase = appContainer.getStoredLicenseInfoUseCase,
            saveProfileNameUseCase = appContainer.saveProfileNameUseCase
        )
    )
    // Collection pauses while the lifecycle is below STARTED; every new uiState emission
    // recomposes the dialogs, the header and the info rows that read it.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // These flags use remember rather than rememberSaveable, so an open menu, dialog or unsaved
    // draft is lost on configuration change.
    var showMenu by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    var isEditingName by remember { mutableStateOf(false) }
    // Starts empty and is only filled when the editor opens, from the name row's click handler.
    var profileNameDraft by remember { mutableStateOf("") }
    // Without keys, remember reads the secure setting once while this composable stays in the
    // composition; orEmpty keeps the type a non-null String if the lookup returns null.
    val androidId = remember {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }
    // Falls back to the device's Android ID while no profile name is set
    val displayName = uiState.profileName.ifBlank { androidId }

    // Shown for as long as the view model reports a refresh in progress; it offers no way to close
    // it from here.
    if (uiState.isRefreshingLicense) {
        AppLoadingDialog(
            title = "Обновляем лицензию",
            message = "Получаем актуальный статус лицензии…"
        )
    }

    // Independent of the refresh dialog, so both can appear together if both flags are true at
    // once.
    if (uiState.isSavingProfileName) {
        AppLoadingDialog(
            title = "Сохраняем имя",
            message = "Отправляем изменения на сервер…"
        )
    }

    // A non-null dialog state is shown until cleared. When forceLogout is set, confirm and dismiss
    // both call onLogout, so the user cannot close it and stay on the screen; otherwise both ask
    // the view model to dismiss it.
    uiState.dialog?.let { dialogState ->
        AppMessageDialog(
            title = dialogState.title,
            message = dialogState.message,
            confirmText = dialogState.confirmText,
            onConfirm = {
                if (dialogState.forceLogout) {
                    onLogout()
                } else {
                    viewModel.dismissDialog()
                }
            },
            onDismiss = {
                if (dialogState.forceLogout) {
                    onLogout()
                } else {
                    viewModel.dismissDialog()
                }
            },
            licenseStatus = dialogState.licenseStatus,
            activeUntil = dialogState.activeUntil,
            licensePublicNumber = dialogState.licensePublicNumber,
            licenseName = dialogState.licenseName
        )
    }

    // The confirm handler clears the flag before calling onLogout, so the dialog does not reappear
    // if the screen stays composed afterwards.
    if (showLogoutDialog) {
        AppConfirmDialog(
            title = "Подтвердите выход",
            message = "Выйти из аккаунта на этом устройстве?",
            confirmText = "Подтвердить",
            dismissText = "Отмена",
            onConfirm = {
                showLogoutDialog = false
                onLogout()
            },
            onDismiss = { showLogoutDialog = false }
        )
    }

    // Confirming a blank draft such as "   " does nothing and keeps the editor open with no
    // message. A non-blank draft is passed untrimmed to saveProfileName, and the editor closes.
    // The saving dialog then shows while the view model reports isSavingProfileName.
    if (isEditingName) {
        AppConfirmDialog(
            title = "Редактировать имя",
            message = "Введите имя, которое будет отображаться в профиле.",
            confirmText = "Сохранить",
            dismissText = "Отменить",
            onConfirm = {
                if (profileNameDraft.isNotBlank()) {
                    viewModel.saveProfileName(profileNameDraft)
                    isEditingName = false
                }
            },
            onDismiss = { isEditingName = false },
            commentContent = {
                BasicTextField(
                    value = profileNameDraft,
                    onValueChange = { profileNameDraft = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .background(gray100, RoundedCornerShape(16.dp))
                        .border(1.dp, gray300.copy(alpha = 0.65f), RoundedCornerShape(16.dp))
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = textPrimary),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        if (profileNameDraft.isEmpty()) {
                            // The hint shows only when the draft is exactly empty; a
                            // whitespace-only draft hides it even though saving it is refused.
                            Text(
                                text = "Введите имя",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        innerTextField()
                    }
                )
            }
        )
    }

    val scrollState = rememberScrollState()

    // The menu Box is declared after the scrolling Column, so it draws on top of it and stays
    // fixed while the content scrolls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Bottom padding is the caller's bottomPadding plus 32dp, so the last card can scroll
        // clear of whatever the caller overlays below; for example 56dp gives 88dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .align(Alignment.TopStart)
                .padding(bottom = bottomPadding + 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(24.dp))

            Surface(
                modifier = Modifier.size(66.dp),
                shape = CircleShape,
                color = gray300
            ) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    tint = textSecondary,
                    modifier = Modifier.padding(16.dp)
                )
            }

            // The whole row is the click target. It seeds the draft with displayName, which is the
            // Android ID when no profile name is stored, so saving unchanged text stores that ID
            // as the name.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .padding(top = 12.dp)
                    .clickable {
                        profileNameDraft = displayName
                        isEditingName = true
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight with fill = false lets a long name shrink and wrap instead of pushing the
                // edit icon off the row, while a short name keeps its natural width and stays
                // centered.
                Text(
                    text = displayName,
                    modifier = Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.size(8.dp))
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Редактировать имя",
                    tint = textSecondary,
                    modifier = Modifier.size(18.dp)
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = surface)
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Values are shown exactly as the view model formats them; this screen adds no
                    // formatting or empty-value placeholder.
                    ProfileInfoRow("Номер лицензии", uiState.licenseNumber)
                    ProfileInfoRow("Дата активации", uiState.registrationDate)
                    ProfileInfoRow("Тип лицензии", uiState.licenseType)
                    ProfileInfoRow("Синхронизация", uiState.lastSyncDate)
                }
            }

            Spacer(modifier = Modifier.height(20.dp))
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .align(Alignment.TopEnd),
            contentAlignment = Alignment.TopEnd
        ) {
            // The DropdownMenu sits inside the IconButton's content so that it anchors to the
            // button's position.
            IconButton(onClick = { showMenu = true }) {
                Icon(
                    imageVector = Icons.Default.MoreVert,
                    contentDescription = null,
                    tint = textSecondary
                )
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    // Every menu item hides the menu first, then performs its action, so the menu
                    // never stays open over a dialog it triggers.
                    DropdownMenuItem(
                        text = { Text("Обновить лицензию") },
                        onClick = {
                            showMenu = false
                            viewModel.refreshLicense()
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Настройки") },
                        onClick = {
                            showMenu = false
                            onSettingsClick()
                        }
                    )
                    // Logout goes through the confirmation dialog rather than calling onLogout
                    // directly.
                    DropdownMenuItem(
                        text = { Text("Выйти") },
                        onClick = {
                            showMenu = false
                            showLogoutDialog = true
                        }
                    )
                }
            }
        }
    }
}

/**
 * SpaceBetween puts the label at the start and the value at the end of the row. Top alignment
 * keeps their first lines level when one of them wraps onto more lines.
 */
@Composable
fun ProfileInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = textPrimary,
            fontWeight = FontWeight.Bold
        )
    }
}
