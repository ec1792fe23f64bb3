/*
 * Draws one task as a rounded, clickable card showing its date and title, then a body chosen by
 * status. AVAILABLE tasks show a quantity line and, only when a start callback is passed, a
 * full-width button. Any other status shows a progress bar instead. A flash icon, tinted from the
 * task's priority, overlays the top-right corner only for non-LOW tasks that are not AVAILABLE.
 * Tapping anywhere on the card calls onClick, while the button calls onStartTask.
 */
package app.altalio.warehouse.futures.home.other

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.R
import app.altalio.warehouse.futures.home.data.TaskItem
import app.altalio.warehouse.futures.home.data.TaskPriority
import app.altalio.warehouse.futures.home.data.TaskStatus
import app.altalio.warehouse.theme.errorColor
import app.altalio.warehouse.theme.gray300
import app.altalio.warehouse.theme.graphite
import app.altalio.warehouse.theme.primary
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary
import app.altalio.warehouse.theme.warning
import app.altalio.warehouse.theme.buttonText

/**
 * Passing null for onStartTask hides the start button entirely, while the rest of an AVAILABLE
 * card still renders.
 */
@Composable
fun TaskCard(
    task: TaskItem,
    onClick: () -> Unit,
    onStartTask: (() -> Unit)? = null
) {
    // URGENT and HIGH share the error color, MEDIUM gets the warning color, and every other
    // priority falls through to Transparent, so even a drawn icon would be invisible.
    val priorityColor = when (task.priority) {
        TaskPriority.URGENT, TaskPriority.HIGH -> errorColor
        TaskPriority.MEDIUM -> warning
        else -> Color.Transparent
    }

    // Because padding comes before clickable, the 16dp side and 6dp vertical margins lie outside
    // the tap area; only the card surface reacts.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        // A Box rather than a plain Column lets the priority icon be aligned to TopEnd and overlap
        // the text column.
        Box(modifier = Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = task.date,
                    color = textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )

                // The 24dp end padding keeps a long title from running under the 20dp icon in the
                // corner.
                Text(
                    text = task.title,
                    modifier = Modifier.padding(end = 24.dp),
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )

                Spacer(modifier = Modifier.height(12.dp))

                if (task.status == TaskStatus.AVAILABLE) {
                    // A missing quantity label becomes an empty string, so the Text is still
                    // emitted.
                    val quantityText = task.quantityLabel ?: ""

                    Text(
                        text = quantityText,
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // The spacer sits inside this check, so no gap is left below the quantity when
                    // the button is absent.
                    if (onStartTask != null) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Button(
                            onClick = onStartTask,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = graphite,
                                contentColor = buttonText
                            ),
                        ) {
                            startTaskButtonContent()
                        }
                    }
                } else {
                    // The progress lambda is read when drawing; Material3 treats it as a 0 to 1
                    // fraction, so 0.25 fills a quarter of the track.
                    LinearProgressIndicator(
                        progress = { task.progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(CircleShape),
                        color = primary,
                        trackColor = gray300,
                        strokeCap = StrokeCap.Round,
                        gapSize = 2.dp,
                        drawStopIndicator = {}
                    )
                }

            }
            // This is the same AVAILABLE test as above, negated. For example, a HIGH task in
            // progress gets a red icon, while a HIGH AVAILABLE task gets none.
            if (task.priority != TaskPriority.LOW && task.status != TaskStatus.AVAILABLE) {
                Icon(
                    painter = painterResource(id = R.drawable.flash),
                    contentDescription = "Priority",
                    modifier = Modifier
                        .size(20.dp)
                        .align(Alignment.TopEnd),
                    tint = priorityColor
                )
            }

        }
    }
}
