/*
 * Runs a foreground service that listens for a scanner broadcast and passes each scanned string to
 * collectors inside the app. onCreate registers the receiver once. onStartCommand puts the service
 * in the foreground with a low-importance notification built by createNotification, and onDestroy
 * unregisters the receiver. A barcode goes from the broadcast extra through the receiver into the
 * companion's shared flow, which all instances share and callers read through barcodeFlow.
 */
package app.altalio.warehouse.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import app.altalio.warehouse.R

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class BarcodeScanService : Service() {

    companion object {
        const val NOTIFICATION_ID = 101
        
        const val SCAN_ACTION = "com.android.scanner.broadcast"
        const val SCAN_EXTRA = "scandata"

        /**
         * The flow has no replay and one extra slot. With no collector, tryEmit discards the
         * value. If a collector is still busy with the previous barcode and the slot is already
         * full, tryEmit returns false and that scan is lost.
         */
        private val _barcodeFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)
        val barcodeFlow = _barcodeFlow.asSharedFlow()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent, or a broadcast without this extra, gives null and is ignored.
            val barcode = intent?.getStringExtra(SCAN_EXTRA)
            if (barcode != null) {
                // Передаем данные подписчикам
                _barcodeFlow.tryEmit(barcode)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            val filter = IntentFilter(SCAN_ACTION)
            // The scanner app is another app, so the receiver is exported. RECEIVER_EXPORTED
            // exists only from API 33. Older releases use the overload without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, RECEIVER_EXPORTED)
            } else {
                registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            // If registration fails, the service still runs but never emits anything. The
            // unregister call in onDestroy then throws, and that exception is caught there.
            Log.e("BarcodeScanService", "Receiver registration failed", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startServiceInForeground()
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, possibly with a null intent, which this method does not use.
        return START_STICKY
    }

    private fun startServiceInForeground() {
        val notification = createNotification()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.e("BarcodeScanService", "Failed to start foreground", e)
        }
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    private fun createNotification(): Notification {
        val channelId = "barcode_scan_channel"
        val channel = NotificationChannel(
            channelId,
            "Barcode Scanner Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Показывает, что сканер готов к работе"
        }
        
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not add a second one, so every start can
        // run this.
        manager.createNotificationChannel(channel)

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Склад Меридиан")
            .setContentText("Сканер активен и ожидает данные")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
