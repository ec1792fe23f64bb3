/*
 * Renders one product as a tappable card, with its name on top and a secondary line joining code
 * and unit. The tap goes straight to the caller.
 */
package app.altalio.warehouse.futures.catalog.other

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.futures.catalog.data.ProductItem
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary

/**
 * One catalog row: the name, then the code and unit. Blank values show "—".
 */
@Composable
fun ProductCard(
    item: ProductItem,
    onClick: () -> Unit
) {
    // padding comes before clickable, so the outer 16 dp horizontal and 6 dp vertical margins fall
    // outside the tap area. Adjacent cards in a list end up 12 dp apart.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = item.name,
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(6.dp))
            // ifBlank also catches whitespace-only values, so a code of "  " with unit "kg"
            // renders "Код: — · Ед. изм.: kg". The name has no such fallback.
            Text(
                text = "Код: ${item.code.ifBlank { "—" }} · Ед. изм.: ${item.unit.ifBlank { "—" }}",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
