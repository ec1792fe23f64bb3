/*
 * Holds fixed pieces of the task execution screen as composable lambdas stored in an object. These
 * are a back icon, row-scoped action labels, and lazy-list items for spacers, section titles and
 * an unavailable-history notice. Each lambda is created once, when the object initializes, so
 * callers pass the same instance on every recomposition. The receiver type decides where a piece
 * fits: RowScope pieces go in row-content slots and LazyItemScope pieces go in lazy list item
 * blocks.
 */
package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altalio.warehouse.theme.gray500
import app.altalio.warehouse.theme.textSecondary

/** Shared composable content of the task execution screen. */
internal object TaskExecutionScreenContent {

    /**
     * contentDescription gives accessibility services a label, and the tint is left at Icon's
     * default, unlike the scanner's close icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Назад",
        )
    }

    /**
     * Text only supplies the string, so its font and color come from the style of the slot around
     * it.
     */
    internal val startTaskLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Начать задачу",
        )
    }

    internal val refuseTaskLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отказаться от задачи",
        )
    }

    internal val completeTaskLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Завершить задачу",
        )
    }

    /**
     * Gives a 20 dp gap, which is larger than the 8 dp spacers placed under the section titles.
     */
    internal val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }

    /**
     * The explicit color and SemiBold weight override those of titleMedium. scanHistoryTitle
     * uses the same styling.
     */
    internal val productListTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Список товаров",
            modifier = Modifier.padding(start = 16.dp),
            color = gray500,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val productListSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Repeats the styling of productListTitle inline, so a change to one title has to be copied to
     * the other.
     */
    internal val scanHistoryTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "История сканирования",
            modifier = Modifier.padding(start = 16.dp),
            color = gray500,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Same 8 dp gap as productListSpacer.
     */
    internal val scanHistorySpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * fontSize 12.sp overrides the size from bodyMedium while the rest of that style stays, and
     * fillMaxWidth lets the text wrap across the whole list width.
     */
    internal val scanHistoryUnavailableText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "История сканирования не доступна",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            color = textSecondary,
            fontSize = 12.sp,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
