/*
 * Draws a full-width header bar in the theme background color, with a bold title on the left and a
 * refresh button pinned to the right. The caller owns the refresh state: isRefreshing decides
 * whether the button can be clicked and whether it shows a spinner or the refresh icon, and
 * onRefreshClick runs on tap. The bar keeps no state of its own.
 */
package app.altalio.warehouse.futures.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.R
import app.altalio.warehouse.theme.background
import app.altalio.warehouse.theme.textPrimary

@Composable
fun TaskTopBar(
    isRefreshing: Boolean,
    onRefreshClick: () -> Unit
) {

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = background
    ) {
        // statusBarsPadding comes first, so the content sits below the system status bar while the
        // Surface color still fills the area behind it. The explicit padding is applied inside
        // that inset.
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 8.dp, top = 8.dp, end = 4.dp, bottom = 8.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.CenterStart
        ) {
            // The title takes the Box's CenterStart content alignment, while the button overrides
            // it with CenterEnd, so both share one row without a Row layout.
            Text(
                text = stringResource(id = R.string.header_title),
                modifier = Modifier.padding(start = 16.dp),
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )


            // Disabled while a refresh is running; shows a spinner instead of the icon
            IconButton(
                onClick = onRefreshClick,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 2.dp),
                enabled = !isRefreshing
            ) {
                if (isRefreshing) {
                    // The 20 dp spinner fills the same button slot as the 24 dp icon, so the bar
                    // keeps its height when the state flips.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = textPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        painter = painterResource(id = R.drawable.reversh),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = textPrimary
                    )
                }
            }
        }
    }
}
