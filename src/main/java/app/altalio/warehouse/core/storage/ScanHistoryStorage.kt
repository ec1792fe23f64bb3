package app.altalio.warehouse.core.storage

import android.content.Context
import android.content.SharedPreferences

class ScanHistoryStorage(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Blank and whitespace-only entries are dropped. If only blanks were stored as a set, the
     * legacy string is read instead.
     */
    fun getHistory(externalId: String): List<String> {
        // These come from a string set, so their order is not guaranteed.
        val values = preferences.getStringSet(externalId, null)
            ?.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .orEmpty()
        if (values.isNotEmpty()) {
            return values
        }

        // Older entries were stored as a single newline-separated string
        val legacyValue = preferences.getString(externalId, null) ?: return emptyList()
        return legacyValue
            .split("\n")
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
    }

    companion object {
        private const val PREFS_NAME = "task_scan_history"
    }
}
