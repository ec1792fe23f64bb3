/*
 * Fixed dp heights for the home bottom bar overlay and navigation reserve.
 */
package app.altalio.warehouse.futures.home

import androidx.compose.ui.unit.dp

internal object HomeBottomBarMetrics {
    val overlayHeight = 76.dp
    val systemNavigationReserve = 34.dp
}
