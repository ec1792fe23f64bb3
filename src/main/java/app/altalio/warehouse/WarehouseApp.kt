package app.altalio.warehouse

import android.app.Application
import app.altalio.warehouse.notification.WarehousePushNotifications

class WarehouseApp : Application() {
    val appContainer by lazy {
        AppContainer(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
        WarehousePushNotifications.ensureChannel(this)
    }
}
