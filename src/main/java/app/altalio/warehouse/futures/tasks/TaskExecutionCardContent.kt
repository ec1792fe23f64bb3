package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.domain.model.WarehouseTask
import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel
import app.altalio.warehouse.theme.graphite
import app.altalio.warehouse.theme.gray300
import app.altalio.warehouse.theme.primary
import app.altalio.warehouse.theme.textSecondary
import app.altalio.warehouse.theme.buttonText

/**
 * Content of the current task card: totals, scan progress and the task actions.
 */
class TaskExecutionCardContent(
    private val isAvailableTask: Boolean,
    private val totalRequired: Double,
    private val viewModel: TaskExecutionViewModel,
    private val progress: Float,
    private val isCompletedTask: Boolean,
    private val totalScanned: Double,
    private val currentTask: WarehouseTask
) {
    /**
     * All values are fixed at construction and read here, so a change in scan totals or task state
     * is only shown once the caller builds a new instance with the new values.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
                .fillMaxWidth()
        ) {
            // An available task has not been accepted yet: it shows only the required total and
            // the accept button, without scan progress or task actions.
            if (isAvailableTask) {
                Text(
                    text = "Общее количество: ${toDisplayQuantity(totalRequired)}",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = viewModel::requestAccept,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = graphite,
                        contentColor = buttonText
                    )
                ) {
                    Text("Взять в работу")
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Проверено: ${toDisplayQuantity(totalScanned)} из ${
                            toDisplayQuantity(totalRequired)
                        }",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.width(12.dp))
                    // The weight gives the external id only the width left after the count, so a
                    // long id is cut to one line with an ellipsis and the "Проверено" count stays
                    // whole; TextAlign.End pins the id to the right edge.
                    Text(
                        text = currentTask.externalId,
                        modifier = Modifier.weight(1f),
                        color = textSecondary,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(Modifier.height(12.dp))
                // The lambda is read when the bar is drawn; the value is a fraction where 1 fills
                // the track.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth()
                        .height(8.dp)
                        .clip(CircleShape),
                    color = primary,
                    trackColor = gray300,
                    strokeCap = StrokeCap.Round,
                    gapSize = 2.dp,
                    drawStopIndicator = {}
                )
                // Pause, refuse and complete are offered only while the task is not completed; a
                // completed task keeps just its counts and progress bar.
                if (!isCompletedTask) {
                    Spacer(Modifier.height(16.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            OutlinedButton(
                                onClick = viewModel::requestSync,
                                modifier = Modifier.weight(1f)
                            ) {
                                Text("Пауза")
                            }
                            OutlinedButton(
                                onClick = viewModel::requestCancel,
                                modifier = Modifier.weight(1f)
                            ) {
                                Text("Отказаться")
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Button(
                            onClick = viewModel::requestComplete,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = graphite,
                                contentColor = buttonText
                            )
                        ) {
                            Text("Завершить")
                        }
                    }
                }
            }
        }
    }
}
