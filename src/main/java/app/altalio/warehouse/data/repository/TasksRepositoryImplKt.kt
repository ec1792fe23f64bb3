package app.altalio.warehouse.data.repository

/**
 * 12,000 ms is 12 seconds, the same bound as the nomenclature request.
 */
private const val TASKS_REQUEST_TIMEOUT_MS = 12_000L
