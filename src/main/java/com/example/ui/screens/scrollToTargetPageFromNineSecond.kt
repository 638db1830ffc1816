/*
 * Private helper that suspends the caller while the pager animates to targetIndex.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToTargetPageFromNineSecond(pagerState: PagerState, targetIndex: Int) {
    pagerState.animateScrollToPage(targetIndex)
}
