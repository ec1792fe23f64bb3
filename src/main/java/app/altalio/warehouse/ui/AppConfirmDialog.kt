/*
 * Modal confirmation dialog: a rounded Surface inside a Compose Dialog shows DialogTitle, an
 * optional centred message, an optional caller slot, and then two buttons of equal width. Back
 * presses, taps outside and the dismiss button all call onDismiss, and only the confirm button
 * calls onConfirm. The dialog never hides itself, so the caller has to stop composing it from
 * those callbacks.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.window.Dialog

import app.altalio.warehouse.theme.graphite
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.surfaceSecondary
import app.altalio.warehouse.theme.textPrimary

/**
 * Confirmation dialog with a dismiss and a confirm button; commentContent, when given, is shown
 * between the message and the buttons.
 */
@Composable
fun AppConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    commentContent: (@Composable () -> Unit)? = null
) {
    Dialog(onDismissRequest = onDismiss) {
        // The shadow uses the same 28 dp rounded shape as the Surface, so it follows the corners
        // instead of drawing a rectangle.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(12.dp, RoundedCornerShape(28.dp)),
            shape = RoundedCornerShape(28.dp),
            color = surface
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                DialogTitle(title)
                // A blank message drops both the text and its spacer. The title is then followed
                // by the comment slot, or directly by the 24 dp gap above the buttons.
                if (message.isNotBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyLarge,
                        color = textPrimary,
                        textAlign = TextAlign.Center
                    )
                }
                // The slot is drawn as the caller provides it. This dialog only adds the 16 dp gap
                // above it, and the slot is laid out inside the Column's 24 dp padding.
                if (commentContent != null) {
                    Spacer(Modifier.height(16.dp))
                    commentContent()
                }
                Spacer(Modifier.height(24.dp))
                // Both buttons have weight 1f, so they share the row width equally after the 12 dp
                // gap, whatever their text lengths. Dismiss comes first, at the start, and confirm
                // at the end.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    DialogButton(
                        text = dismissText,
                        background = surfaceSecondary,
                        textColor = textPrimary,
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    )
                    DialogButton(
                        text = confirmText,
                        background = graphite,
                        textColor = Color.White,
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Pill-shaped clickable label. Clip comes before background and clickable, so both the fill and
 * the touch ripple are cut to the rounded shape. The 27 dp radius is more than half of the 42 dp
 * height (21 dp), so the ends are full semicircles. Padding comes last, inside the click area, so
 * it only keeps the text off the edges.
 */
@Composable
private fun DialogButton(
    text: String,
    background: Color,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(27.dp))
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // labelLarge is copied with Normal weight, so its size and spacing stay but its own weight
        // is replaced.
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Normal)
        )
    }
}
