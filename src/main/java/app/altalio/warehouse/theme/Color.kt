/*
 * Declares the app's gray palette, three vertical gradient brushes and status colors as top-level
 * values; Theme.kt maps several of them into a Material color scheme.
 */
package app.altalio.warehouse.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// PALETA DE COLORES DE ALTALIO
val primary = Color(0xFF2D2D2D)
val PrimaryDark = Color(0xFF1A1A1A)
val Secondary = Color(0xFF4A4A4A)
val graphite = Color(0xFF333333)
val GraphiteLight = Color(0xFF575757)
val background = Color(0xFFF0F0F0)
val surface = Color(0xFFFFFFFF)
val surfaceSecondary = Color(0xFFE8E8E8)
val textPrimary = Color(0xFF121212)
val textSecondary = Color(0xFF5A5A5A)
val TextTertiary = Color(0xFF9E9E9E)
/**
 * Serves as the on-color for both primary and secondary in the theme's color scheme.
 */
val buttonText = Color.White
val gray100 = Color(0xFFF5F5F5)
val gray300 = Color(0xFFD1D1D1)
val gray500 = Color(0xFF8E8E8E)
val Gray700 = Color(0xFF424242)
val Gray900 = Color(0xFF212121)

// GRADIENTES
val PrimaryGradient = Brush.verticalGradient(
    colors = listOf(Gray700, primary)
)

/**
 * Green from top to bottom; the lower stop is the same value as Success.
 */
val SuccessGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF43A047), Color(0xFF2E7D32))
)

/**
 * Light gray at the top to a slightly darker gray at the bottom.
 */
val NeutralGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFFEEEEEE), Color(0xFFD6D6D6))
)

// COLORES DE ESTADO
val errorColor = Color(0xFFB00020)
val warning = Color(0xFFF57C00)
val Success = Color(0xFF2E7D32)
