/*
 * Holds the close icon of the barcode scanner camera screen as a composable lambda, built once
 * with the object and then reused.
 */
package app.altalio.warehouse.futures.tasks

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared composable content of the barcode scanner camera screen. */
internal object BarcodeScannerCameraContent {

    /**
     * The White tint is fixed here and overrides the content color that Icon would otherwise take
     * from its surroundings.
     */
    internal val closeScannerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Закрыть сканер",
            tint = Color.White,
        )
    }
}
