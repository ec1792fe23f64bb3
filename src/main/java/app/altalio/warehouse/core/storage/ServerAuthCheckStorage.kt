/*
 * Persists one epoch-millis value in its own private preferences file. The value is written with
 * apply, so the save returns before the disk write finishes.
 */
package app.altalio.warehouse.core.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Time of the last Allowed server-auth check in epoch millis; 0 when there was none.
 */
class ServerAuthCheckStorage(context: Context) {

    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns 0 when nothing was saved, which any age comparison treats as a check far in the
     * past.
     */
    fun getLastSuccessfulCheckAt(): Long = preferences.getLong(KEY_LAST_SUCCESSFUL_CHECK_AT, 0L)

    fun saveLastSuccessfulCheckAt(timestamp: Long) {
        preferences.edit().putLong(KEY_LAST_SUCCESSFUL_CHECK_AT, timestamp).apply()
    }

    companion object {
        private const val PREFS_NAME = "server_auth_check"
        private const val KEY_LAST_SUCCESSFUL_CHECK_AT = "last_successful_check_at"
    }
}
