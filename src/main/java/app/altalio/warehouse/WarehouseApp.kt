package app.altalio.warehouse

import android.app.Application
import app.altalio.warehouse.notification.WarehousePushNotifications
import com.google.firebase.FirebaseApp

class WarehouseApp : Application() {
    val appContainer by lazy {
        AppContainer(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
        // Reads its options from the google_app_id, gcm_defaultSenderId, ... string resources; returns
        // the existing app when FirebaseInitProvider has already run.
        FirebaseApp.initializeApp(this)
        WarehousePushNotifications.ensureChannel(this)
    }
}
