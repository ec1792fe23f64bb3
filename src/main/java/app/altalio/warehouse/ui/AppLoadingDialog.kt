/*
 * Progress dialog that cannot be dismissed by the user. It uses the same 28 dp rounded, shadowed
 * Surface as the confirm dialog and holds a centred title, a spinner and a message in the
 * secondary colour. Back presses and outside taps are turned off and onDismissRequest does
 * nothing, so the dialog closes only when the caller stops composing it.
 */
package app.altalio.warehouse.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.altalio.warehouse.theme.graphite
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.textSecondary

/**
 * Blocking progress dialog: it cannot be dismissed and stays while the caller composes it.
 */
@Composable
fun AppLoadingDialog(
    title: String,
    message: String
) {
    // Turning off both dismiss properties stops back presses and outside taps from asking to
    // dismiss. The empty lambda ignores any other dismiss request.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(12.dp, RoundedCornerShape(28.dp)),
            shape = RoundedCornerShape(28.dp),
            color = surface
        ) {
            // CenterHorizontally centres the 32 dp spinner. The message fills the width and
            // centres its own text with TextAlign.Center.
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                DialogTitle(title)
                Spacer(Modifier.height(20.dp))
                // No progress value is passed, so the indicator animates without end until the
                // dialog leaves composition.
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = graphite,
                    strokeWidth = 3.dp
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    text = message,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
