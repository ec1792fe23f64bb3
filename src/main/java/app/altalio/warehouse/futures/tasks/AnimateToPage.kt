/*
 * Suspends while the given pager animates to the page at index.
 */
package app.altalio.warehouse.futures.tasks

import androidx.compose.foundation.pager.PagerState

private suspend fun animateToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
