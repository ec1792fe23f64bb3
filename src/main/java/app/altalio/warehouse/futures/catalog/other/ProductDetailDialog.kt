/*
 * Shows a modal dialog with one product's details: a title, five label/value rows and a close
 * button. ProductDetailDialog builds the card and passes each field to ProductDialogInfoRow, which
 * stacks a muted label above a bold value. The system dismiss request and the close box both call
 * the same onDismiss. The caller therefore owns the visibility state and must stop composing the
 * dialog when onDismiss fires.
 */
package app.altalio.warehouse.futures.catalog.other

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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

import app.altalio.warehouse.futures.catalog.data.ProductItem
import app.altalio.warehouse.theme.graphite
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary

@Composable
fun ProductDetailDialog(
    product: ProductItem,
    onDismiss: () -> Unit,
) {
    // Dialog only reports back presses and outside taps through onDismissRequest; it stays on
    // screen as long as it is composed.
    Dialog(onDismissRequest = onDismiss) {
        // The shadow uses the same 28dp rounded shape as the surface, so it follows the rounded
        // outline and not a rectangle.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(12.dp, RoundedCornerShape(28.dp)),
            shape = RoundedCornerShape(28.dp),
            color = surface,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
            ) {
                Text(
                    text = "Детали товара",
                    fontWeight = FontWeight.Bold,
                    color = textPrimary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(20.dp))

                // The name is shown as is, without the dash fallback the other rows use.
                ProductDialogInfoRow("Наименование", product.name)
                Spacer(Modifier.height(8.dp))
                // ifBlank turns empty or whitespace-only values into a dash, so a row never shows
                // an empty value line.
                ProductDialogInfoRow("Код", product.code.ifBlank { "—" })
                Spacer(Modifier.height(8.dp))
                ProductDialogInfoRow("Ед. изм.", product.unit.ifBlank { "—" })
                Spacer(Modifier.height(8.dp))
                // Barcodes are joined one per line: ["A", "B"] gives "A\nB", a two-line value. An
                // empty list gives "", which the next line turns into a dash.
                val barcodes = product.barcodes.joinToString("\n")
                ProductDialogInfoRow("Штрихкоды", barcodes.ifBlank { "—" })
                Spacer(Modifier.height(8.dp))
                ProductDialogInfoRow("GUID", product.guid.ifBlank { "—" })
                Spacer(Modifier.height(24.dp))

                // The clip comes before the background and clickable, so the fill and ripple stay
                // inside the rounded shape. The padding comes after clickable, so the padded area
                // is also tappable.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier =
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .height(42.dp)
                            .clip(RoundedCornerShape(27.dp))
                            .background(graphite)
                            .clickable(onClick = onDismiss)
                            .padding(horizontal = 36.dp),
                ) {
                    Text(
                        text = "Закрыть",
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Normal),
                    )
                }
            }
        }
    }
}

/**
 * Places no spacing around itself; the caller inserts the Spacers between rows.
 */
@Composable
private fun ProductDialogInfoRow(
    label: String,
    value: String,
) {
    Column {
        Text(
            text = label,
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = value,
            color = textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
