/*
 * Declares three home-screen tabs, each pairing a string resource for its label with a drawable
 * resource for its icon.
 */
package app.altalio.warehouse.futures.home.other

import androidx.annotation.DrawableRes
import app.altalio.warehouse.R

// --- Вкладки главного экрана ---
enum class HomeTab(val labelRes: Int, @DrawableRes val iconResId: Int) {
    TASKS(R.string.tab_tasks, R.drawable.clipboard),
    CATALOG(R.string.tab_catalog, R.drawable.book),
    PROFILE(R.string.tab_profile, R.drawable.profile)
}
