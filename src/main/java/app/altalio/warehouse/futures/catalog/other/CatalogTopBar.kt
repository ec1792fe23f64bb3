/*
 * Draws the catalog header as stateless UI. The caller holds the query text and the loading flag,
 * and it receives every edit and every refresh tap through the callbacks. The surface spans the
 * width, the column inside it pads for the status bar, and a box layers the title and the refresh
 * control on one row without a Row. Each keystroke is passed out as it happens, and the field only
 * ever shows the searchQuery the caller hands back.
 */
package app.altalio.warehouse.futures.catalog.other

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import app.altalio.warehouse.theme.gray300
import app.altalio.warehouse.theme.primary
import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary

/**
 * Catalog title with a refresh button, and the search field below it. The refresh button is
 * disabled and shows a spinner while isLoading is true.
 */
@Composable
fun CatalogTopBar(
    isLoading: Boolean,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onRefreshClick: () -> Unit
) {
    // The background colour also fills behind the status bar, because the inset padding sits
    // inside the surface, on the column.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = background
    ) {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxWidth()
        ) {
            // The row padding is 8 dp at the start and 4 dp at the end. The title adds its own 16
            // dp, so its text starts 24 dp in.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp, top = 8.dp, end = 4.dp, bottom = 8.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.CenterStart
            ) {
                // The title text comes from resources and uses the box's CenterStart alignment.
                Text(
                    text = stringResource(id = R.string.tab_catalog),
                    modifier = Modifier.padding(start = 16.dp),
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )

                // align(CenterEnd) pins the button to the right side of the same box. Disabling it
                // while isLoading is true blocks repeat refresh taps until the flag clears.
                IconButton(
                    onClick = onRefreshClick,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 2.dp),
                    enabled = !isLoading
                ) {
                    // The spinner takes the icon's slot, at 20 dp against the icon's 24 dp, and
                    // neither one has a content description.
                    if (isLoading) {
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

            // singleLine keeps the field one row tall, and the placeholder shows only while
            // searchQuery is empty. The container stays the surface colour in both states, and
            // only the border changes on focus, from gray300 to primary.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                singleLine = true,
                shape = RoundedCornerShape(20.dp),
                placeholder = { Text("Поиск по названию, коду или GUID", color = textSecondary) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = textSecondary) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = primary,
                    unfocusedBorderColor = gray300,
                    focusedContainerColor = surface,
                    unfocusedContainerColor = surface
                )
            )
        }
    }
}
