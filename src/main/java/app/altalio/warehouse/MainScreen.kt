/*
 * Chooses between the whole navigation graph and a full-screen block notice, based on one flag the
 * caller passes in. The activity owns the blocked state, and this code only reacts to it. While
 * blocked, nothing of the navigation host is composed. The only action offered to the user is the
 * close button, which hands control back through onCloseScannerMode.
 */
package app.altalio.warehouse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.navigation.AppNavHost
import app.altalio.warehouse.theme.graphite
import app.altalio.warehouse.theme.surfaceSecondary
import app.altalio.warehouse.theme.textSecondary
import app.altalio.warehouse.ui.DialogTitle

/**
 * The app's root: the navigation host, or the blocked screen while the server-auth check has
 * blocked the app. Each login forces a new server-auth check.
 */
@Composable
fun MainScreen(
    activity: MainActivity,
    onCloseScannerMode: () -> Unit,
    darkTheme: Boolean,
    onDarkThemeChange: (Boolean) -> Unit,
    openTasksRequest: Int,
    pushTasksRefreshRequest: Int,
    isServerBlocked: Boolean,
) {
    // The flag is read on every recomposition, so when the caller flips it the screens swap on the
    // next one.
    if (isServerBlocked) {
        ServerBlockedScreen(onCloseScannerMode = onCloseScannerMode)
    } else {
        // The two request counters are passed through unchanged for the screens below to react to,
        // and the login callback goes back to the activity with force = true.
        AppNavHost(
            appContainer = activity.appContainer,
            openTasksRequest = openTasksRequest,
            pushTasksRefreshRequest = pushTasksRefreshRequest,
            onLoginSuccess = { activity.runServerAuthCheckIfNeeded(force = true) },
        )
    }
}

@Composable
private fun ServerBlockedScreen(onCloseScannerMode: () -> Unit) {
    // Fills the screen with the secondary surface colour and centres the notice. The 24 dp padding
    // keeps the text away from the screen edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceSecondary)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            DialogTitle("Доступ заблокирован")
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Работа приложения на этом устройстве заблокирована. Обратитесь к администратору.",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyLarge,
                color = textSecondary,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // A hand-built pill button. clip comes before background and clickable, so both the
            // fill and the click ripple follow the rounded shape. The horizontal padding comes
            // last, so it lies inside the click area.
            Box(
                modifier = Modifier
                    .height(42.dp)
                    .clip(RoundedCornerShape(27.dp))
                    .background(graphite)
                    .clickable(onClick = onCloseScannerMode)
                    .padding(horizontal = 36.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "Закрыть", color = Color.White, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
