/*
 * Renders the login screen and its two dialogs. The screen reads everything it shows from
 * AuthViewModel's uiState and sends each edit and action back to the view model. On first
 * composition it tries a token login. After that, the user picks an auth type, fills in the
 * account and password, and submits with the device's ANDROID_ID attached. When uiState carries a
 * license selection state, a modal dialog lets the user pick one license number and confirm it
 * with the same device id and success callback. Every input is disabled while uiState.isLoading is
 * true, so a request in flight cannot be started twice from this screen.
 */
package app.altalio.warehouse.futures

import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.LaunchedEffect
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.R
import app.altalio.warehouse.domain.model.AuthType
import app.altalio.warehouse.presentation.auth.AuthViewModel
import app.altalio.warehouse.presentation.auth.LicenseSelectionDialogState
import app.altalio.warehouse.theme.gray300
import app.altalio.warehouse.theme.graphite
import app.altalio.warehouse.theme.primary
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.surfaceSecondary
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary
import app.altalio.warehouse.ui.AppMessageDialog
import app.altalio.warehouse.ui.DialogTitle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(
    appContainer: AppContainer,
    onLoginSuccess: () -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The factory is rebuilt on every recomposition, but viewModel() only uses it when no
    // AuthViewModel exists yet for the current ViewModelStoreOwner, so the view model and its
    // state outlive recompositions.
    val factory = AuthViewModel.Factory(
        appContainer.authorizeUserUseCase,
        appContainer.authorizeByTokenUseCase,
        appContainer.deviceTokenStorage
    )
    val viewModel: AuthViewModel = viewModel(factory = factory)
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates are not observed while the screen is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    val fieldShape = RoundedCornerShape(20.dp)
    // The expanded flag is local UI state kept outside the view model; the selected auth type
    // itself lives in uiState.
    var authMethodExpanded by remember { mutableStateOf(false) }
    val authMethods = remember { AuthType.entries }
    var passwordVisible by remember { mutableStateOf(false) }
    // Device identifier sent along with the login request
    val androidId = remember { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty() }

    // The Unit key makes this effect run once when AuthScreen enters composition, not on each
    // recomposition; it runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) {
        viewModel.tryLoginByToken(onLoginSuccess)
    }

    // Hiding the keyboard and clearing focus before the request keeps the IME from covering the
    // progress indicator or the error dialog that may follow. Both the Done key and the login
    // button go through here.
    fun handleLogin() {
        keyboardController?.hide()
        focusManager.clearFocus()
        viewModel.login(androidId, onLoginSuccess)
    }

    // Both confirming and dismissing call dismissError, so the dialog stays on screen for as long
    // as errorMessage is non-null.
    uiState.errorMessage?.let { message ->
        AppMessageDialog(
            title = stringResource(R.string.auth_error_title),
            message = message,
            confirmText = stringResource(R.string.auth_error_confirm),
            onConfirm = viewModel::dismissError,
            onDismiss = viewModel::dismissError
        )
    }

    // Tapping outside the dialog or pressing back calls dismissLicenseSelection, the same handler
    // as the dialog's cancel text.
    uiState.licenseSelectionDialogState?.let {
        Dialog(onDismissRequest = viewModel::dismissLicenseSelection) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(12.dp, RoundedCornerShape(28.dp)),
                shape = RoundedCornerShape(28.dp),
                color = surface
            ) {
                // The dialog gets the same onLoginSuccess and device id as the main login, so
                // confirming a license can finish the login from inside the dialog.
                LicenseSelectionContent(
                    state = it,
                    viewModel = viewModel,
                    onLoginSuccess = onLoginSuccess,
                    deviceId = androidId
                )
            }
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceSecondary)
    ) {
        val scrollState = rememberScrollState()
        val logoPainter = painterResource(R.drawable.icon)
        // Falls back to a square logo when the painter has no intrinsic size
        val logoAspectRatio = remember(logoPainter) {
            val intrinsicSize = logoPainter.intrinsicSize
            if (intrinsicSize.width > 0f && intrinsicSize.height > 0f) {
                // Example: a 500×250 logo gives a ratio of 2, so a 180dp-wide logo is drawn 90dp
                // tall.
                intrinsicSize.width / intrinsicSize.height
            } else {
                1f
            }
        }
        // The logo is half the available width, capped at 250dp and never below 96dp. For example,
        // a 360dp screen gives 180dp, a 600dp screen gives 300dp cut to 250dp, and a 160dp width
        // gives 80dp raised to 96dp.
        val logoWidth = minOf(maxWidth * 0.5f, 250.dp).coerceAtLeast(96.dp)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // heightIn sets a minimum gap above the logo; the spacers at the other two positions
            // set minimums of 20dp.
            Spacer(modifier = Modifier.weight(1f).heightIn(min = 24.dp))

            Image(
                painter = logoPainter,
                contentDescription = "Logo",
                modifier = Modifier
                    .width(logoWidth)
                    .aspectRatio(logoAspectRatio),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.weight(1f).heightIn(min = 20.dp))

            // Modifier order matters here. The shadow comes before the clip so it is drawn outside
            // the rounded shape, the background after the clip so it takes the rounded corners,
            // and the padding last so it insets the content inside the colored area.
            Box(modifier = Modifier
                .shadow(
                    elevation = 12.dp,
                    shape = RoundedCornerShape(28.dp),
                    ambientColor = Color.Black.copy(alpha = 0.1f),
                    spotColor = Color.Black.copy(alpha = 0.25f)
                )
                .clip(RoundedCornerShape(28.dp))
                .background(surface)
                .fillMaxWidth(0.88f)
                .padding(horizontal = 20.dp, vertical = 20.dp)
            ) {
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(R.string.auth_required_title),
                        fontWeight = FontWeight.Bold,
                        color = textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center
                    )

                    Spacer(Modifier.height(24.dp))

                    // expanded is gated on isLoading as well as the local flag, so the menu closes
                    // while a request is running even if authMethodExpanded is still true.
                    ExposedDropdownMenuBox(
                        expanded = authMethodExpanded && !uiState.isLoading,
                        onExpandedChange = {
                            if (!uiState.isLoading) {
                                authMethodExpanded = !authMethodExpanded
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The field is read-only and ignores value changes. It only shows the
                        // current auth type, and menuAnchor positions the menu under it.
                        OutlinedTextField(
                            value = uiState.authType.toDisplayName(),
                            onValueChange = {},
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            enabled = !uiState.isLoading,
                            readOnly = true,
                            shape = fieldShape,
                            label = { Text(stringResource(R.string.auth_method_label)) },
                            trailingIcon = { Icon(Icons.Default.KeyboardArrowDown, null) },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = primary,
                                unfocusedBorderColor = gray300
                            )
                        )

                        ExposedDropdownMenu(
                            expanded = authMethodExpanded && !uiState.isLoading,
                            onDismissRequest = { authMethodExpanded = false }
                        ) {
                            // Choosing an entry updates the auth type in the view model and closes
                            // the menu. Picking the type that is already selected still calls
                            // updateAuthType.
                            authMethods.forEach { method ->
                                DropdownMenuItem(
                                    text = { Text(method.toDisplayName()) },
                                    enabled = !uiState.isLoading,
                                    onClick = {
                                        viewModel.updateAuthType(method)
                                        authMethodExpanded = false
                                    }
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))

                    // The account text lives in uiState, and every keystroke goes through
                    // updateAccount, so the field shows exactly what the view model holds.
                    OutlinedTextField(
                        value = uiState.account,
                        onValueChange = viewModel::updateAccount,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uiState.isLoading,
                        label = {
                            Text(
                                when (uiState.authType) {
                                    // The when is used as a value, so it must cover every AuthType
                                    // entry; adding a new entry to AuthType needs a new label
                                    // branch here.
                                    AuthType.BIN -> stringResource(R.string.bin)
                                    AuthType.INN -> stringResource(R.string.inn)
                                    AuthType.LOGIN_PASSWORD -> stringResource(R.string.auth_account_label)
                                }
                            )
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(
                            onNext = { focusManager.moveFocus(FocusDirection.Down) }
                        ),
                        shape = fieldShape,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = primary,
                            unfocusedBorderColor = gray300,
                            focusedLabelColor = primary
                        )
                    )

                    Spacer(Modifier.height(8.dp))

                    OutlinedTextField(
                        value = uiState.password,
                        onValueChange = viewModel::updatePassword,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uiState.isLoading,
                        label = { Text(stringResource(R.string.auth_password_label)) },
                        trailingIcon = {
                            val icon =
                                if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility

                            Icon(
                                imageVector = icon,
                                contentDescription = "toggle password",
                                tint = textPrimary,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .clickable(enabled = !uiState.isLoading) {
                                        // Visibility is plain remember state, so it survives
                                        // recomposition but resets to hidden when the screen
                                        // leaves composition or the activity is recreated.
                                        passwordVisible = !passwordVisible
                                    }
                                    .padding(4.dp)
                            )
                        },
                        visualTransformation =
                            if (passwordVisible) {
                                // The transformation only changes how the text is drawn;
                                // uiState.password always holds the plain characters.
                                VisualTransformation.None
                            } else {
                                PasswordVisualTransformation()
                            },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                if (!uiState.isLoading) {
                                    // The isLoading check stops the Done key from submitting again
                                    // while a request is running, in the same way the button is
                                    // disabled.
                                    handleLogin()
                                }
                            }
                        ),
                        shape = fieldShape,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = primary,
                            unfocusedBorderColor = gray300
                        )
                    )

                    Spacer(Modifier.height(32.dp))

                    Box(
                        modifier = Modifier
                            .height(48.dp)
                            .clip(RoundedCornerShape(27.dp))
                            .background(
                                if (uiState.isLoading) {
                                    // The gray background signals the disabled state, paired with
                                    // clickable(enabled = false) below.
                                    gray300
                                } else {
                                    graphite
                                }
                            )
                            .clickable(enabled = !uiState.isLoading) {
                                handleLogin()
                            }
                            .padding(horizontal = 48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // AnimatedContent switches between the progress indicator and the label
                        // whenever isLoading changes, animating the swap inside the fixed
                        // 48dp-high button.
                        AnimatedContent(
                            targetState = uiState.isLoading,
                            label = "login_button"
                        ) { isLoading ->
                            if (isLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    strokeWidth = 3.dp
                                )
                            } else {
                                Text("Войти", color = Color.White)
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    Text(
                        stringResource(R.string.register_link),
                        color = textSecondary,
                        fontSize = 14.sp,
                        style = MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.Underline),
                        modifier = Modifier.clickable(enabled = !uiState.isLoading) {}
                    )
                }
            }

            // The bottom spacer has twice the weight of the two spacers above it.
            Spacer(modifier = Modifier.weight(2f).heightIn(min = 20.dp))
        }
    }
}

/**
 * Both the dropdown field and its menu items use this mapping, so changing the shown text of an
 * auth type only needs a change here.
 */
private fun AuthType.toDisplayName(): String = title

/**
 * The license dialog's body: the message, one radio row per offered license and the confirm and
 * cancel buttons.
 */
@Composable
private fun LicenseSelectionContent(
    state: LicenseSelectionDialogState,
    viewModel: AuthViewModel,
    onLoginSuccess: () -> Unit,
    deviceId: String
) {
    // Holds no state of its own: it reads the selection from LicenseSelectionDialogState and
    // reports each tap to the view model, which sends back the updated state.
    Column(modifier = Modifier.padding(24.dp)) {
        DialogTitle("Выбор лицензии")
        Spacer(Modifier.height(16.dp))
        Text(
            text = state.message,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyLarge,
            color = textPrimary,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        // The list is capped at 240dp and scrolls beyond that, so a long list of licenses cannot
        // push the buttons off the dialog.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 240.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Tapping the row and tapping the radio button both select the same number. A row
            // shows as selected when its number equals selectedLicensePublicNumber, so duplicate
            // numbers in the list would all show as selected together.
            state.licensePublicNumbers.forEach { number ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .clickable { viewModel.updateSelectedLicensePublicNumber(number) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = number == state.selectedLicensePublicNumber,
                        onClick = { viewModel.updateSelectedLicensePublicNumber(number) },
                        colors = RadioButtonDefaults.colors(selectedColor = graphite)
                    )
                    Text(text = number, color = textPrimary, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        // Confirming passes the device id and success callback to confirmSelectedLicense; which
        // license is used comes from the view model's current selection, not from this composable.
        Box(
            modifier = Modifier
                .height(42.dp)
                .clip(RoundedCornerShape(27.dp))
                .background(graphite)
                .clickable { viewModel.confirmSelectedLicense(deviceId, onLoginSuccess) }
                .padding(horizontal = 36.dp)
                .align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.Center
        ) {
            Text(text = "Продолжить", color = Color.White, style = MaterialTheme.typography.labelLarge)
        }
        Spacer(Modifier.height(12.dp))
        // Cancel uses the same handler as dismissing the dialog from outside, so both paths leave
        // the dialog state the same way.
        Text(
            text = "Отмена",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(12.dp))
                .clickable { viewModel.dismissLicenseSelection() }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = textSecondary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
