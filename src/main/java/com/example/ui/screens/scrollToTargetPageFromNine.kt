/*
 * Suspends the caller while the pager animates to targetIndex; callable only within this file.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToTargetPageFromNine(pagerState: PagerState, targetIndex: Int) {
    pagerState.animateScrollToPage(targetIndex)
}
