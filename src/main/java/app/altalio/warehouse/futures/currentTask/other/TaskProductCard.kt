/*
 * Displays one product line of a task as a card and works out what to show from the numbers passed
 * in, keeping no state of its own. It treats an item as added during scanning when required is
 * zero. That choice drives both the status text and its warning colour. The progress bar and the
 * two buttons are switched on separately, and the buttons only call back to the caller.
 */
package app.altalio.warehouse.futures.currentTask.other

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.theme.gray300
import app.altalio.warehouse.theme.primary
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary
import app.altalio.warehouse.theme.warning

/**
 * One product of the task screen: a task line, or an item added during the scan (required 0).
 * The bar shows scanned of total; showProgress is off for a task not yet taken, and the two
 * actions are drawn only when actionsEnabled.
 */
@Composable
fun TaskProductCard(
    barcode: String,
    name: String,
    required: Int,
    scanned: Int,
    total: Int,
    showProgress: Boolean,
    actionsEnabled: Boolean,
    onClear: () -> Unit,
    onSync: () -> Unit,
) {
    // Any required of 0 takes the added-item branch, whatever showProgress says.
    val isAddedItem = required == 0
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
            // Long names stop at two lines with an ellipsis, which keeps the card height bounded.
            Text(
                text = name,
                style = MaterialTheme.typography.titleMedium,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "ШК: $barcode",
                style = MaterialTheme.typography.bodyMedium,
                color = textSecondary
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = when {
                    isAddedItem -> "Добавленный товар · отсканировано: $scanned"
                    showProgress -> "Отсканировано: $scanned из $required"
                    else -> "Количество: $required"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = if (isAddedItem) warning else textSecondary
            )
            if (showProgress) {
                Spacer(Modifier.height(8.dp))
                // The fraction uses total, not required, and it is clamped. Scanned 3 of total 4
                // gives 0.75, scanned 15 of total 10 shows a full bar, and total 0 shows an empty
                // bar instead of dividing by zero.
                LinearProgressIndicator(
                    progress = { if (total > 0) (scanned.toFloat() / total).coerceIn(0f, 1f) else 0f },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    color = primary,
                    trackColor = gray300,
                    strokeCap = StrokeCap.Round,
                    gapSize = 2.dp,
                    drawStopIndicator = {}
                )
            }
            // When actionsEnabled is false nothing is drawn here, so the card gets no empty row or
            // extra spacing.
            if (actionsEnabled) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onClear) { Text("Очистить", color = textPrimary) }
                    TextButton(onClick = onSync) { Text("Отправить", color = textPrimary) }
                }
            }
        }
    }
}
