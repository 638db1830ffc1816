/*
 * Wraps the coin unlock as a reusable () -> Unit, built by the video player's locked page with
 * that page's state and invoked from its unlock button.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.Episode
import com.example.viewmodel.SnapReelsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values captured at creation and, when invoked, passes them in this same order to
 * unlockWithCoins.
 */
class UnlockWithCoinsAction(
    val viewModel: SnapReelsViewModel,
    val episode: Episode,
    val isUnlocking: MutableState<Boolean>,
    val context: Context,
    val scope: CoroutineScope,
    val unlockMessage: MutableState<String?>,
    val episodes: State<List<Episode>>,
    val pagerState: PagerState
) : () -> Unit {
    /**
     * Every call runs unlockWithCoins again, so repeat taps are stopped by its isUnlocking guard
     * and not by this object.
     */
    override fun invoke() =
        unlockWithCoins(
            viewModel,
            episode,
            isUnlocking,
            context,
            scope,
            unlockMessage,
            episodes,
            pagerState
        )
}
