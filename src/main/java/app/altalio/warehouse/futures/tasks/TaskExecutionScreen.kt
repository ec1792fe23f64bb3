/*
 * Renders the execution screen for one warehouse task: it builds a TaskExecutionViewModel for the
 * task, collects its uiState and draws the header, progress block, line items, added items and
 * processing history from that state. Barcodes reach the view model from two sources,
 * BarcodeScanService.barcodeFlow and the in-app camera scanner. The dialogs call the view model's
 * confirm, dismiss and update methods. The view model ends the work by setting shouldClose; the
 * screen then fires the list and navigation callbacks, consumes the request and calls onCompleted.
 * Local state covers only the camera scanner, its permission error and the one-shot leave flag.
 */
package app.altalio.warehouse.futures.tasks

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.altalio.warehouse.AppContainer
import app.altalio.warehouse.domain.model.TaskSource
import app.altalio.warehouse.domain.model.WarehouseTask
import app.altalio.warehouse.presentation.currentTask.TaskConfirmation
import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel
import app.altalio.warehouse.presentation.tasks.isCompleted
import app.altalio.warehouse.service.BarcodeScanService
import app.altalio.warehouse.theme.background
import app.altalio.warehouse.theme.gray100
import app.altalio.warehouse.theme.gray300
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary
import app.altalio.warehouse.ui.AppConfirmDialog
import app.altalio.warehouse.ui.AppLoadingDialog
import app.altalio.warehouse.ui.AppMessageDialog
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * Serves only as the denominator of the counter under the comment field, for example "12/255"; the
 * field passes every edit straight to onValueChange without cutting it.
 */
private const val MAX_ACTION_COMMENT_LENGTH = 255

/**
 * 120_000 ms is two minutes between the silent task reloads in the polling effect.
 */
private const val TASK_DETAIL_AUTO_REFRESH_INTERVAL_MS = 120_000L

@Composable
fun TaskExecutionScreen(
    appContainer: AppContainer,
    task: WarehouseTask,
    onClose: () -> Unit,
    onCompleted: () -> Unit,
    onTaskListInvalidated: () -> Unit = {},
    onOpenTasks: () -> Unit = {}
) {
    val context = LocalContext.current
    // viewModel() returns the instance already stored for this owner when there is one, so the
    // factory and its task argument are used only when the view model is first created.
    val viewModel: TaskExecutionViewModel = viewModel(
        factory = TaskExecutionViewModel.Factory(
            task = task,
            getTasksUseCase = appContainer.getTasksUseCase,
            taskProgressStorage = appContainer.taskProgressStorage
        )
    )
    // Collection pauses while the lifecycle is below STARTED, so state updates are not drawn in
    // the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // When true, the camera scanner replaces the whole screen (see the early return further down).
    var showScanner by remember { mutableStateOf(false)   }
    // Holds the permission-denied text; a non-null value opens the "camera unavailable" dialog.
    var cameraError by remember { mutableStateOf<String?>(null) }
    // Set once by requestLeave and never reset here, so back navigation can fire only once per
    // screen instance.
    var isLeavingScreen by remember { mutableStateOf(false) }

    // Runs after the system permission prompt: a grant opens the scanner, and a denial shows the
    // explanation dialog.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) showScanner = true
        else cameraError = "Разрешите доступ к камере, чтобы сканировать штрихкоды."
    }

    // Checks the permission first, so the system prompt appears only when camera access has not
    // been granted yet.
    val requestCamera: () -> Unit = remember(context, launcher) {
        {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                showScanner = true
            } else {
                launcher.launch(android.Manifest.permission.CAMERA)
            }
        }
    }

    // Uses the task from uiState rather than the task parameter, so refreshed data from the view
    // model replaces what is shown.
    val currentTask = uiState.task
    val isCompletedTask = currentTask.isCompleted()
    val isAvailableTask = currentTask.source == TaskSource.AVAILABLE

    // Recomputed only when the task instance changes; the sum is a Double because quantities can
    // be fractional.
    val totalRequired = remember(currentTask) { currentTask.items.sumOf { it.requiredQuantity } }
    val totalScanned = uiState.itemQuantities.values.sum()
    val navigationBarHeight =
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // For example, required 10.0 and scanned 4.0 give 0.4, and scanned 12.0 gives 1.2, clamped to
    // 1. Available tasks and a zero total show 0, which also avoids dividing by zero.
    val progress = remember(totalScanned, totalRequired, isAvailableTask) {
        if (isAvailableTask || totalRequired <= 0.0) 0f
        else (totalScanned / totalRequired).toFloat().coerceIn(0f, 1f)
    }
    // Leaves the screen only once, even if back is triggered repeatedly
    val requestLeave: () -> Unit = remember(onClose) {
        {
            // The flag makes onClose fire once, even if system back and the toolbar button are both
            // triggered. It also disables the back button below.
            if (!isLeavingScreen) {
                isLeavingScreen = true
                onClose()
            }
        }
    }

    // System back goes through the same one-shot guard as the toolbar arrow.
    BackHandler { requestLeave() }

    // Keyed on shouldClose, so this runs only when the flag changes. The list refresh and
    // accepted-task callbacks fire before onCompleted, and the close request is consumed before
    // navigation.
    LaunchedEffect(uiState.shouldClose) {
        if (uiState.shouldClose) {
            if (uiState.shouldRefreshTasks) {
                onTaskListInvalidated()
            }
            if (uiState.shouldOpenAcceptedTask) {
                onOpenTasks()
            }
            viewModel.consumeCloseRequest()
            onCompleted()
        }
    }

    // Collects hardware scanner events for as long as the screen is composed. Keying on the view
    // model restarts collection only if the instance changes, and leaving composition cancels it.
    LaunchedEffect(viewModel) {
        BarcodeScanService.barcodeFlow.collect { barcode ->
            viewModel.onBarcodeScanned(barcode)
        }
    }

    // Periodically reload task details while the screen is shown
    LaunchedEffect(viewModel) {
        // The loop ends only when the effect is cancelled. The first reload comes after a full
        // interval, not on entry.
        while (true) {
            delay(TASK_DETAIL_AUTO_REFRESH_INTERVAL_MS)
            viewModel.refreshTask(false)
        }
    }

    // Only one confirmation can be open, since uiState holds a single value. CANCEL and COMPLETE
    // also embed the comment field bound to actionComment.
    uiState.confirmation?.let { action ->
        AppConfirmDialog(
            title = when (action) {
                TaskConfirmation.ACCEPT -> "Подтвердите начало"
                TaskConfirmation.COMPLETE -> "Подтвердите завершение"
                TaskConfirmation.CANCEL -> "Подтвердите отмену"
                TaskConfirmation.SYNC -> "Подтвердите синхронизацию"
                TaskConfirmation.COMPLETE_WITH_INCOMPLETE -> "Остались неотсканированные товары"
            },
            message = when (action) {
                TaskConfirmation.ACCEPT -> "Принять задачу в работу?"
                TaskConfirmation.COMPLETE -> "Завершить задачу и отправить результат на сервер?"
                TaskConfirmation.CANCEL -> "Отменить задачу и снять её с устройства?"
                TaskConfirmation.SYNC -> "Отправить текущий прогресс задачи на сервер?"
                // Falls back to a generic warning when the view model supplies no specific
                // message.
                TaskConfirmation.COMPLETE_WITH_INCOMPLETE -> uiState.incompleteCompletionMessage
                    ?: "В задаче остались неотсканированные товары. Отправить результат?"
            },
            confirmText = if (action == TaskConfirmation.COMPLETE_WITH_INCOMPLETE) "Отправить" else "Подтвердить",
            dismissText = "Отмена",
            onConfirm = viewModel::confirmAction,
            onDismiss = viewModel::dismissConfirmation,
            commentContent = if (action.requiresComment()) {
                { TaskActionCommentField(value = uiState.actionComment, onValueChange = viewModel::updateActionComment) }
            } else null
        )
    }

    // Shown while the view model holds a scanned code that matches no task item; both buttons hand
    // the decision back to the view model.
    uiState.unknownBarcodeToAdd?.let { barcode ->
        AppConfirmDialog(
            title = "Сканирование",
            message = "Товара со штрихкодом $barcode нет в задании. Добавить товар?",
            confirmText = "Да",
            dismissText = "Нет",
            onConfirm = viewModel::confirmAddUnknownBarcode,
            onDismiss = viewModel::dismissAddUnknownBarcode
        )
    }

    // Only the presence of addItemNameBarcode matters here; the typed name goes through
    // updateAddedItemName and is submitted by confirmAddedItemName.
    uiState.addItemNameBarcode?.let {
        AppConfirmDialog(
            title = "Добавление товара",
            message = "Введите название товара",
            confirmText = "ОК",
            dismissText = "Отмена",
            onConfirm = viewModel::confirmAddedItemName,
            onDismiss = viewModel::dismissAddedItemName,
            commentContent = { AddedProductNameField(value = uiState.addItemNameInput, onValueChange = viewModel::updateAddedItemName) }
        )
    }

    // Drawn independently of the other dialogs for as long as isSubmitting stays true.
    if (uiState.isSubmitting) {
        AppLoadingDialog(title = "Выполняем запрос", message = "Пожалуйста, подождите…")
    }

    // The same handler serves as both button and dismiss callback, so every way of closing clears
    // errorMessage.
    uiState.errorMessage?.let { errorText ->
        AppMessageDialog("Ошибка задачи", errorText, "Понятно", viewModel::dismissError, viewModel::dismissError)
    }

    uiState.addedItemsNotFoundMessage?.let {
        AppMessageDialog("Товары не найдены", it, "Закрыть", viewModel::dismissAddedItemsNotFoundMessage, viewModel::dismissAddedItemsNotFoundMessage)
    }

    uiState.scanMessage?.let {
        AppMessageDialog("Сканирование", it, "Понятно", viewModel::dismissScanMessage, viewModel::dismissScanMessage)
    }

    // Local state only: either callback clears it, and no view model call is involved.
    cameraError?.let {
        AppMessageDialog("Камера недоступна", it, "Понятно", { cameraError = null }, { cameraError = null })
    }

    // The return skips the Surface, but every dialog above has already been composed, so they
    // still appear over the camera. Camera hits use the same onBarcodeScanned path as hardware
    // scans.
    if (showScanner) {
        BarcodeScannerCamera(onBarcodeDetected = viewModel::onBarcodeScanned, onClose = { showScanner = false })
        return
    }

    Surface(modifier = Modifier.fillMaxSize(), color = background) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled after the first tap, so the arrow cannot start a second leave while
                // navigation runs.
                IconButton(onClick = requestLeave, enabled = !isLeavingScreen) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = textPrimary)
                }

                Column(modifier = Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(
                        text = currentTask.title,
                        style = MaterialTheme.typography.titleLarge,
                        color = textPrimary,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = formatTaskCreatedAt(currentTask.createdAt),
                        style = MaterialTheme.typography.bodyMedium,
                        color = textSecondary
                    )
                }

                // Camera scanning, like the task actions, is offered only for a task in work.
                if (!isAvailableTask && !isCompletedTask) {
                    IconButton(onClick = requestCamera) {
                        Icon(Icons.Filled.QrCodeScanner, contentDescription = "Сканировать камерой", tint = textPrimary)
                    }
                }
            }

            Spacer(Modifier.height(4.dp))

            // The bottom padding adds the navigation bar inset, so the last rows can scroll clear
            // of the system bar.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(
                    start = 16.dp, top = 0.dp, end = 16.dp,
                    bottom = navigationBarHeight + 16.dp
                )
            ) {
                // TaskExecutionItem returns a composable lambda that is invoked with this item's
                // LazyItemScope.
                item {
                    TaskExecutionItem(
                        isAvailableTask, totalRequired, viewModel,
                        progress, isCompletedTask, totalScanned, currentTask
                    ).invoke(this)
                }

                item { Spacer(Modifier.height(20.dp)) }
                item {
                    Text("Товары", style = MaterialTheme.typography.titleMedium, color = textPrimary, fontWeight = FontWeight.Bold)
                }
                item { Spacer(Modifier.height(8.dp)) }

                val lineItems = currentTask.items
                // Keys must be unique across the whole LazyColumn, and a duplicate makes it throw.
                // This means no two taskItemId values may match, and none may equal an
                // addedItemCode.
                items(count = lineItems.size, key = { lineItems[it].taskItemId }) { index ->
                    TaskLineItemContent(
                        items = lineItems,
                        isAvailableTask = isAvailableTask,
                        isCompletedTask = isCompletedTask,
                        viewModel = viewModel,
                        uiState = uiState
                    ).invoke(this, index)
                }

                val addedItems = uiState.addedItems
                // Added items are keyed by addedItemCode, which shares the key space with the task
                // items above.
                items(count = addedItems.size, key = { addedItems[it].addedItemCode }) { index ->
                    TaskAddedItemContent(
                        items = addedItems,
                        isAvailableTask = isAvailableTask,
                        isCompletedTask = isCompletedTask,
                        viewModel = viewModel
                    ).invoke(this, index)
                }

                // History is shown only for tasks not offered as AVAILABLE; other tasks get the
                // heading, then either the events or an empty-state line.
                if (!isAvailableTask) {
                    item { Spacer(Modifier.height(20.dp)) }
                    item {
                        Text("История обработки", style = MaterialTheme.typography.titleMedium, color = textPrimary, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                    }
                    if (uiState.historyItems.isEmpty()) {
                        item {
                            Text("Событий пока нет", style = MaterialTheme.typography.bodyMedium, color = textSecondary)
                        }
                    } else {
                        val historyList = uiState.historyItems
                        // No key is given, so history rows are identified by their position in the
                        // list.
                        items(count = historyList.size) { index -> ItemLabelContent(historyList).invoke(this, index) }
                    }
                }
            }
        }
    }
}

/**
 * Only CANCEL and COMPLETE ask for a comment; COMPLETE_WITH_INCOMPLETE and the other actions show
 * no field.
 */
private fun TaskConfirmation.requiresComment(): Boolean =
    this == TaskConfirmation.CANCEL || this == TaskConfirmation.COMPLETE

@Composable
private fun TaskActionCommentField(
    value: String,
    onValueChange: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Holds exactly three visible lines at a fixed 96 dp height; longer text scrolls inside
        // the field.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = false,
            maxLines = 3,
            minLines = 3,
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .background(gray100, RoundedCornerShape(18.dp))
                .border(1.dp, gray300.copy(alpha = 0.65f), RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = textPrimary),
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxSize()) {
                    // isBlank also treats whitespace-only input as empty, so the placeholder stays
                    // visible until a non-space character is typed.
                    if (value.isBlank()) {
                        Text(
                            text = "Комментарий",
                            style = MaterialTheme.typography.bodyMedium,
                            color = textSecondary
                        )
                    }
                    innerTextField()
                }
            }
        )
        // Counts UTF-16 chars through String.length, so some characters, such as emoji, count as
        // two.
        Text(
            text = "${value.length}/$MAX_ACTION_COMMENT_LENGTH",
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp, end = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = textSecondary,
            textAlign = TextAlign.End
        )
    }
}

@Composable
private fun AddedProductNameField(
    value: String,
    onValueChange: (String) -> Unit
) {
    // Single-line field for the name of a product that is not in the task, used inside the
    // add-item dialog.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(gray100, RoundedCornerShape(18.dp))
            .border(1.dp, gray300.copy(alpha = 0.65f), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 13.dp),
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = textPrimary),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth()) {
                if (value.isBlank()) {
                    Text(
                        text = "Название товара",
                        style = MaterialTheme.typography.bodyMedium,
                        color = textSecondary
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * Keeps the label on one line at the left; the value takes the remaining width, aligns right and
 * is cut with an ellipsis after maxLines.
 */
@Composable
fun TaskInfoRow(label: String, value: String, maxLines: Int = 1) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
            maxLines = 1
        )
        Spacer(Modifier.width(12.dp))
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd
        ) {
            Text(
                text = value,
                style = MaterialTheme.typography.bodyMedium,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = maxLines,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Whole values drop the fraction: 5.0 becomes "5", 2.5 becomes "2.50" and 2.999 becomes "3.00".
 * String.format uses the default locale, so the decimal separator follows the device, as in
 * "2,50".
 */
internal fun toDisplayQuantity(value: Double): String =
    if (value % 1.0 == 0.0) String.format("%.0f", value) else String.format("%.2f", value)


/**
 * Blank or null input gives a dash. An ISO local date-time is shown as day.month.year
 * hours:minutes. Any parse failure, including a trailing zone offset that ISO_LOCAL_DATE_TIME
 * rejects, falls back to the raw text with every "T" replaced by a space.
 */
private fun formatTaskCreatedAt(raw: String?): String {
    if (raw.isNullOrBlank()) return "Дата создания: —"
    return try {
        val dt = LocalDateTime.parse(raw, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        "Создано: ${dt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))}"
    } catch (_: Exception) {
        "Создано: ${raw.replace("T", " ")}"
    }
}
