/*
 * Suspends until the pager finishes animating its scroll to targetIndex.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToTargetPage(pagerState: PagerState, targetIndex: Int) {
    pagerState.animateScrollToPage(targetIndex)
}
