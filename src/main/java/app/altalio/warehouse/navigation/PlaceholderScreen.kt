/*
 * Composable screens that only show a centred title. PlaceholderScreen fills the available space
 * and puts one line of text in the middle, in the secondary text colour, and AnalysisScreen is
 * that screen with a fixed title.
 */
package app.altalio.warehouse.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.altalio.warehouse.theme.textSecondary

/**
 * A screen that only shows its title in the centre.
 */
@Composable
fun PlaceholderScreen(title: String) {
    // fillMaxSize lets Center alignment place the title in the middle of the screen rather than at
    // its top-left.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = textSecondary
        )
    }
}

/**
 * AnalysisScreen takes no arguments, so its title is fixed in code.
 */
@Composable
fun AnalysisScreen() {
    PlaceholderScreen(title = "Анализ")
}
