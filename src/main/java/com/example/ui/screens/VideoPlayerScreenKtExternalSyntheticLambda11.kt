package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.Episode
import com.example.viewmodel.SnapReelsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values captured at creation and, when invoked, passes them in this same order to the
 * screen's nested lambda function, returning its result unchanged.
 */
class VideoPlayerScreenKtExternalSyntheticLambda11(
    val viewModel: SnapReelsViewModel,
    val episode: Episode,
    val mutableState: MutableState<*>,
    val context: Context,
    val scope: CoroutineScope,
    val otherMutableState: MutableState<*>,
    val state: State<*>,
    val pagerState: PagerState
) : () -> Any? {
    override fun invoke(): Any? =
        `VideoPlayerScreen$lambda$60$lambda$59$lambda$56`(
            viewModel,
            episode,
            mutableState,
            context,
            scope,
            otherMutableState,
            state,
            pagerState
        )
}
