/*
 * Wraps Compose content in Material 3 with a fixed light color scheme from the palette and default
 * typography, and sets status bar icon appearance from darkStatusBars outside previews.
 */
package app.altalio.warehouse.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Maps palette values onto Material roles; any role not listed keeps its lightColorScheme default.
 */
private val GraphiteColorScheme = lightColorScheme(
    primary = primary,
    onPrimary = buttonText,
    secondary = Secondary,
    onSecondary = buttonText,
    background = background,
    onBackground = textPrimary,
    surface = surface,
    onSurface = textPrimary,
    surfaceVariant = surfaceSecondary,
    error = errorColor,
    outline = gray300
)

@Composable
fun WarehouseTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    darkStatusBars: Boolean = false,
    content: @Composable () -> Unit
) {
    val view = LocalView.current

    // Previews and the layout editor have no real Activity window, so the cast below is only
    // attempted at runtime.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the flag is reapplied whenever
        // darkStatusBars changes.
        SideEffect {
            val window = (view.context as Activity).window
            // isAppearanceLightStatusBars is the inverse of darkStatusBars:
            //   darkStatusBars = true  → isAppearanceLightStatusBars = false
            //   darkStatusBars = false → isAppearanceLightStatusBars = true
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkStatusBars
        }
    }

    MaterialTheme(
        colorScheme = GraphiteColorScheme,
        typography = Typography(),
        content = content
    )
}
