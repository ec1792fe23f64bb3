/*
 * Shows one statistic as a centered column: the value in bold large title type on top and its
 * label in smaller secondary-colored body type below. Both strings are displayed exactly as passed
 * in, so any number formatting is left to the caller.
 */
package app.altalio.warehouse.futures.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary

@Composable
fun TaskStatItem(
    title: String,
    value: String
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = value,
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        // The fixed 4 dp gap keeps the value and its label visually paired as one unit.
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = title,
            color = textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
