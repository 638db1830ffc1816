/*
 * Suspends the caller while the pager animates its scroll to nextIndex.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(pagerState: PagerState, nextIndex: Int) {
    pagerState.animateScrollToPage(nextIndex)
}
