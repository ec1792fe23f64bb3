/*
 * Hosts the Compose UI and runs the app-level work around it. On create it starts the barcode
 * foreground service, asks for notification permission on Android 13+, and fetches the Firebase
 * messaging token, then syncs it with delayed retries. Two request counters and a blocked flag are
 * observable state passed to MainScreen; push-navigation intents and a local broadcast increment
 * the counters. While started, the activity registers the push receiver, marks itself foreground
 * in a companion flag and runs a server authorization check whose result sets the blocked flag; a
 * check requested during another is deferred, not run in parallel.
 */
package app.altalio.warehouse

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import app.altalio.warehouse.core.network.NetworkModule
import app.altalio.warehouse.core.result.AppResult
import app.altalio.warehouse.core.storage.DeviceTokenStorage
import app.altalio.warehouse.data.repository.FirebaseMessagingTokenSyncer
import app.altalio.warehouse.data.repository.ServerAuthCheckResult
import app.altalio.warehouse.service.BarcodeScanService
import app.altalio.warehouse.theme.WarehouseTheme
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    internal val appContainer: AppContainer
        get() = (application as WarehouseApp).appContainer

    /**
     * Used as request counters: each increment changes the value even when the same request
     * repeats, so an observer sees every request rather than a single true state.
     */
    private var openTasksRequest by mutableStateOf(0)
    private var pushTasksRefreshRequest by mutableStateOf(0)
    private var isServerBlocked by mutableStateOf(false)
    /**
     * Keeps register and unregister paired across onStart/onStop, since unregistering a receiver
     * that isn't registered throws IllegalArgumentException.
     */
    private var foregroundPushReceiverRegistered = false
    /**
     * Cleared in the coroutine's finally block, so an exception from the verifier cannot leave
     * later checks locked out.
     */
    private var isServerCheckInProgress = false

    // A forced check requested while another check is running; replayed once it finishes.
    private var pendingForcedServerAuthCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_AltalioWarehouse)
        super.onCreate(savedInstanceState)
        // Runs before setContent, so a launch intent carrying the extra makes openTasksRequest 1
        // by the first composition.
        handlePushNavigationIntent(intent)
        enableEdgeToEdge()
        startBarcodeService()

        setContent {
            var darkTheme by rememberSaveable { mutableStateOf(false) }
            val notificationPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission(),
            ) {}

            // Keyed on Unit, so it runs when this content first enters composition, not on
            // recomposition; the permission result is ignored and the token fetch runs whatever
            // the user chooses.
            LaunchedEffect(Unit) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                fetchFirebaseMessagingToken()
            }

            WarehouseTheme(darkTheme = darkTheme) {
                MainScreen(
                    activity = this,
                    onCloseScannerMode = {
                        runCatching {
                            // Wrapped so a failure to stop the scanner still lets the service stop
                            // and the task close.
                            ScannerController(this@MainActivity).stop()
                        }
                        stopService(Intent(this@MainActivity, BarcodeScanService::class.java))
                        finishAndRemoveTask()
                    },
                    darkTheme = darkTheme,
                    onDarkThemeChange = { darkTheme = it },
                    openTasksRequest = openTasksRequest,
                    pushTasksRefreshRequest = pushTasksRefreshRequest,
                    isServerBlocked = isServerBlocked,
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        registerForegroundPushReceiver()
        // Set after the receiver is registered and cleared in onStop before it is unregistered, so
        // while this reads true the receiver is registered.
        isInForeground = true
        runServerAuthCheckIfNeeded()
    }

    override fun onStop() {
        isInForeground = false
        unregisterForegroundPushReceiver()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handlePushNavigationIntent(intent)
    }

    private fun handlePushNavigationIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("app.altalio.warehouse.extra.OPEN_TASKS", false) == true) {
            openTasksRequest += 1
            // Removing the extra means handling the same Intent object again does not increment
            // the counter twice.
            intent.removeExtra("app.altalio.warehouse.extra.OPEN_TASKS")
        }
    }

    private fun startBarcodeService() {
        val intent = Intent(this, BarcodeScanService::class.java)
        try {
            // Start failures, such as a refused start from the background, are only logged; the
            // activity runs on without the service.
            startForegroundService(intent)
        } catch (e: Exception) {
            Log.e("ScanService", "Запуск из фона запрещен: ${e.message}")
        }
    }

    /**
     * A call made while a check runs is not queued: only force is OR-ed into the pending flag.
     * Three forced calls during one run yield one forced rerun, and unforced calls are dropped.
     */
    internal fun runServerAuthCheckIfNeeded(force: Boolean = false) {
        if (isServerCheckInProgress) {
            pendingForcedServerAuthCheck = pendingForcedServerAuthCheck || force
            return
        }

        isServerCheckInProgress = true
        pendingForcedServerAuthCheck = false
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result =
                    withContext(Dispatchers.IO) {
                        // While blocked, the check is always forced, so a block is re-verified and
                        // can be lifted instead of being skipped.
                        appContainer.serverAuthVerifier.verifyIfNeeded(force = force || isServerBlocked)
                    }
                when (result) {
                    ServerAuthCheckResult.Allowed -> {
                        isServerBlocked = false
                    }

                    ServerAuthCheckResult.Blocked -> {
                        isServerBlocked = true
                    }

                    // Skipped and Failed keep the previous flag, so a network failure neither
                    // blocks nor unblocks.
                    ServerAuthCheckResult.Skipped, ServerAuthCheckResult.Failed -> Unit
                }
            } finally {
                isServerCheckInProgress = false
            }
            // Read after finally has cleared the in-progress flag, so the replayed call is not
            // itself deferred.
            if (pendingForcedServerAuthCheck) {
                runServerAuthCheckIfNeeded(force = true)
            }
        }
    }

    /**
     * Retries with a linear backoff: failures at attempts 0, 1 and 2 wait 5, 10 and 15 seconds. A
     * failure at attempt 3 stops, so there are at most four fetches.
     */
    private fun fetchFirebaseMessagingToken(attempt: Int = 0) {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                val storage =
                    DeviceTokenStorage(applicationContext)
                // Saved before the sync, so the token stays stored even if the sync fails; sync
                // errors are only logged and not retried.
                storage.saveFirebaseMessagingToken(token)
                Log.d("WarehousePush", "Firebase messaging token fetched")
                CoroutineScope(Dispatchers.IO).launch {
                    val result =
                        FirebaseMessagingTokenSyncer.sync(
                            authApiService = NetworkModule.createAuthApiService(),
                            deviceTokenStorage = storage,
                            true,
                        )
                    if (result is AppResult.Error) {
                        Log.e("WarehousePush", "Failed to sync Firebase messaging token: ${result.message}")
                    }
                }
            }
            .addOnFailureListener { error ->
                Log.e("WarehousePush", "Failed to fetch Firebase messaging token", error)
                if (attempt < FIREBASE_TOKEN_MAX_RETRY_ATTEMPTS) {
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(FIREBASE_TOKEN_RETRY_DELAY_MS * (attempt + 1))
                        fetchFirebaseMessagingToken(attempt + 1)
                    }
                }
            }
    }

    companion object {
        private const val FIREBASE_TOKEN_MAX_RETRY_ATTEMPTS = 3
        private const val FIREBASE_TOKEN_RETRY_DELAY_MS = 5_000L

        /**
         * Volatile, so a read from another thread sees the latest value written by onStart/onStop.
         */
        @Volatile
        private var isInForeground: Boolean = false

        fun isInForeground(): Boolean = isInForeground
    }

    private fun registerForegroundPushReceiver() {
        if (foregroundPushReceiverRegistered) {
            return
        }
        // Not exported, so only broadcasts sent from inside this app reach the receiver.
        ContextCompat.registerReceiver(
            this,
            foregroundPushReceiver,
            IntentFilter("app.altalio.warehouse.action.FOREGROUND_PUSH"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        foregroundPushReceiverRegistered = true
    }

    private fun unregisterForegroundPushReceiver() {
        if (!foregroundPushReceiverRegistered) {
            return
        }
        unregisterReceiver(foregroundPushReceiver)
        foregroundPushReceiverRegistered = false
    }

    private val foregroundPushReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != "app.altalio.warehouse.action.FOREGROUND_PUSH") {
                    return
                }
                Log.d("WarehousePush", "Foreground push refresh requested")
                // Each broadcast adds one, so two pushes in a row still cause two refresh
                // requests.
                pushTasksRefreshRequest += 1
            }
        }
}
