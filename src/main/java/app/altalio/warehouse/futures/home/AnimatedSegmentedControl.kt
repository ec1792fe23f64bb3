/*
 * Draws a row of tab-like segments over a track and animates a highlight behind the selected one.
 * The caller owns the selection: a tap only reports its index through onSelect, and the highlight
 * moves once the caller passes the new selectedIndex back. The highlight box is drawn before the
 * row of labels, so it sits underneath them.
 */
package app.altalio.warehouse.futures.home

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.altalio.warehouse.theme.surface
import app.altalio.warehouse.theme.surfaceSecondary
import app.altalio.warehouse.theme.textPrimary
import app.altalio.warehouse.theme.textSecondary

/**
 * Equal-width segments on a rounded track; the highlight slides to selectedIndex.
 */
@Composable
fun AnimatedSegmentedControl(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // BoxWithConstraints exposes the width left after the 4 dp padding, and the segments divide
    // that width.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(surfaceSecondary)
            .padding(4.dp)
    ) {
        // coerceAtLeast(1) avoids dividing by zero when labels is empty. For example, 300 dp of
        // inner width with 3 labels gives 100 dp segments.
        val segmentWidth = maxWidth / labels.size.coerceAtLeast(1)
        // The target offset is the segment width times the index, animated with the default spec.
        // In the example above, index 2 slides the highlight to 200 dp.
        val indicatorOffset by animateDpAsState(
            targetValue = segmentWidth * selectedIndex,
            label = "segment_indicator"
        )

        // The highlight is exactly one segment wide and fills the track's height, so it covers one
        // label cell at the current offset.
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset)
                .width(segmentWidth)
                .fillMaxHeight()
                .shadow(2.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(surface)
        )

        // Each cell is as wide as the highlight and uses the same 18 dp clip, so the click ripple
        // matches the highlight's shape. The selected label is also drawn darker and semi-bold.
        Row(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
            labels.forEachIndexed { index, label ->
                Box(
                    modifier = Modifier
                        .width(segmentWidth)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(18.dp))
                        .clickable { onSelect(index) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label,
                        color = if (index == selectedIndex) textPrimary else textSecondary,
                        fontWeight = if (index == selectedIndex) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.labelLarge,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
