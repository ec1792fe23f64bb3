/*
 * Shows a modal message dialog. AppMessageDialog opens a Compose Dialog, and the private surface
 * inside it lays out a centred title, an optional scrolling message, up to four optional license
 * label/value rows and a single confirm pill. A back press or a tap outside calls onDismiss, and
 * the pill calls onConfirm. Neither callback closes the dialog, so it stays on screen until the
 * caller stops composing AppMessageDialog. DialogTitle and DialogInfoRow are public, so other
 * dialogs can reuse them.
 */
package app.altalio.warehouse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import app.altalio.warehouse.theme.graphite
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary

/**
 * Message dialog with one confirm button. The license rows are optional and shown only when not
 * blank.
 */
@Composable
fun AppMessageDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    licenseName: String? = null,
    licenseStatus: String? = null,
    licensePublicNumber: String? = null,
    activeUntil: String? = null
) {
    Dialog(onDismissRequest = onDismiss) {
        // Arguments are passed by name, so the surface's different parameter order (onConfirm
        // before confirmText) cannot swap them.
        AppMessageDialogSurface(
            title = title,
            message = message,
            licenseName = licenseName,
            licenseStatus = licenseStatus,
            licensePublicNumber = licensePublicNumber,
            activeUntil = activeUntil,
            onConfirm = onConfirm,
            confirmText = confirmText
        )
    }
}

/**
 * A dialog's bold, centred title. It takes the full width, so the centring shows in a column that
 * aligns its children to Start.
 */
@Composable
fun DialogTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.titleMedium,
        color = textPrimary,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}

/**
 * Label at the start and value at the end of one row.
 */
@Composable
fun DialogInfoRow(label: String, value: String) {
    // SpaceBetween pushes the value to the far end. Top alignment keeps a value that wraps onto
    // several lines level with the label's first line.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary
        )
        // TextAlign.End only has an effect when the value wraps, because it right-aligns the extra
        // lines inside the value's own box.
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Builds the dialog card. The gap before each license row is fixed per row, not per position: 16dp
 * before the plan row and 8dp before each of the others.
 */
@Composable
private fun AppMessageDialogSurface(
    title: String,
    message: String,
    licenseName: String?,
    licenseStatus: String?,
    licensePublicNumber: String?,
    activeUntil: String?,
    onConfirm: () -> Unit,
    confirmText: String
) {
    // The shadow and the Surface use the same 28dp radius, so the shadow's outline matches the
    // rounded card.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(28.dp)
            ),
        shape = RoundedCornerShape(28.dp),
        color = surface
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DialogTitle(title)
            // A blank message such as "  " skips both the spacer and the scroll box, so the first
            // shown license row follows the title directly.
            if (message.isNotBlank()) {
                Spacer(Modifier.height(16.dp))
                // Long messages scroll inside a height-limited area
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 192.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyLarge,
                        color = textPrimary,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // isNullOrBlank treats null and whitespace-only text alike. Each row is checked on its
            // own, so any subset of the four can appear.
            if (!licenseName.isNullOrBlank()) {
                Spacer(Modifier.height(16.dp))
                DialogInfoRow("Тариф", licenseName)
            }
            // This 8dp gap applies even when the plan row above is hidden. For example, with a
            // message and only a status, the gap above the status is 8dp, not 16dp.
            if (!licenseStatus.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                DialogInfoRow("Статус лицензии", licenseStatus)
            }
            if (!licensePublicNumber.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                DialogInfoRow("Номер лицензии", licensePublicNumber)
            }
            if (!activeUntil.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                DialogInfoRow("Активна до", activeUntil)
            }
            Spacer(Modifier.height(24.dp))
            // Modifier order matters here. Clip comes before background and clickable, so both the
            // fill and the ripple are rounded. Clickable comes before padding, so the whole 42dp
            // pill is tappable, including the 36dp side padding. The 27dp radius is larger than
            // half the height (21dp), so the ends are fully round. The align call centres only
            // this child in the Start-aligned column.
            Box(
                modifier = Modifier
                    .height(42.dp)
                    .clip(RoundedCornerShape(27.dp))
                    .background(graphite)
                    .clickable(onClick = onConfirm)
                    .padding(horizontal = 36.dp)
                    .align(Alignment.CenterHorizontally),
                contentAlignment = Alignment.Center
            ) {
                // The copy overrides labelLarge's weight and letter spacing, and white text stands
                // out against the graphite pill.
                Text(
                    text = confirmText,
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Normal,
                        letterSpacing = 0.sp
                    )
                )
            }
        }
    }
}
