/*
 * Flow collector that passes each scanned barcode to onBarcodeScanned; the next value comes only
 * after this call returns.
 */
package app.altalio.warehouse.futures.tasks

import app.altalio.warehouse.presentation.currentTask.TaskExecutionViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class BarcodeCollector(
    private val viewModel: TaskExecutionViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.onBarcodeScanned(value)
    }
}
