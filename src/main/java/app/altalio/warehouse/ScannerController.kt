package app.altalio.warehouse

import android.content.Context
import android.content.Intent

import app.altalio.warehouse.service.BarcodeScanService

/**
 * The app's side of the device's hardware scanner, which delivers its codes through the
 * [BarcodeScanService.SCAN_ACTION] broadcast.
 */
class ScannerController(private val context: Context) {

    /** Asks the device's scanner service to stop scanning. */
    fun stop() {
        context.sendBroadcast(Intent(ACTION_STOP_SCAN))
    }

    private companion object {
        const val ACTION_STOP_SCAN = "com.android.scanner.STOP_SCAN"
    }
}
