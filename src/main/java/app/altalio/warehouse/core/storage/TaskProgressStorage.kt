package app.altalio.warehouse.core.storage

import android.content.Context
import android.content.SharedPreferences
import app.altalio.warehouse.domain.model.AddedTaskItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Local progress of a task by external id: scanned quantities and added items (JSON in their own
 * preferences), and the scan history. clearProgress keeps the history.
 */
class TaskProgressStorage(context: Context) {

    private val historyPreferences: SharedPreferences =
        context.getSharedPreferences(HISTORY_PREFS_NAME, Context.MODE_PRIVATE)
    private val progressPreferences: SharedPreferences =
        context.getSharedPreferences(PROGRESS_PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getProgress(externalId: String): Map<Int, Double> {
        val json = progressPreferences.getString(QUANTITIES_PREFIX + externalId, null) ?: return emptyMap()
        return gson.fromJson<Map<Int, Double>>(json, object : TypeToken<Map<Int, Double>>() {}.type).orEmpty()
    }

    fun setScannedQuantity(externalTaskId: String, taskItemId: Int, scannedQuantity: Double) {
        val progress = getProgress(externalTaskId) + (taskItemId to scannedQuantity)
        progressPreferences.edit().putString(QUANTITIES_PREFIX + externalTaskId, gson.toJson(progress)).apply()
    }

    fun getAddedItems(externalId: String): List<AddedTaskItem> {
        val json = progressPreferences.getString(ADDED_ITEMS_PREFIX + externalId, null) ?: return emptyList()
        return gson.fromJson<List<AddedTaskItem>>(json, object : TypeToken<List<AddedTaskItem>>() {}.type).orEmpty()
    }

    fun setAddedItems(externalTaskId: String, items: List<AddedTaskItem>) {
        progressPreferences.edit().putString(ADDED_ITEMS_PREFIX + externalTaskId, gson.toJson(items)).apply()
    }

    /** Entries are kept as a string set, the form getHistory reads. */
    fun appendHistory(externalId: String, entry: String) {
        historyPreferences.edit().putStringSet(externalId, (getHistory(externalId) + entry).toSet()).apply()
    }

    fun clearProgress(externalId: String) {
        progressPreferences.edit()
            .remove(QUANTITIES_PREFIX + externalId)
            .remove(ADDED_ITEMS_PREFIX + externalId)
            .apply()
    }

    /**
     * Blank and whitespace-only entries are dropped. If only blanks were stored as a set, the
     * history is empty; a legacy string is read only when the key holds one.
     */
    fun getHistory(externalId: String): List<String> {
        // These come from a string set, so their order is not guaranteed.
        val values = historyPreferences.getStringSet(externalId, null)
            ?.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .orEmpty()
        if (values.isNotEmpty()) {
            return values
        }

        // Older entries were stored as a single newline-separated string
        val legacyValue = historyPreferences.all[externalId] as? String ?: return emptyList()
        return legacyValue
            .split("\n")
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
    }

    companion object {
        private const val HISTORY_PREFS_NAME = "task_scan_history"
        private const val PROGRESS_PREFS_NAME = "task_progress"
        private const val QUANTITIES_PREFIX = "quantities_"
        private const val ADDED_ITEMS_PREFIX = "added_items_"
    }
}
