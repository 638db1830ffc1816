package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.example.viewmodel.SnapReelsViewModel

// Placeholders until each screen is written; each screen's author deletes its line here.
@Composable fun VideoPlayerScreen(navController: NavController, viewModel: SnapReelsViewModel) {}
@Composable fun EpisodeLockedBadge(episode: com.example.data.Episode) {}
@Composable fun EpisodeVipBadge(isVipActive: androidx.compose.runtime.State<Boolean>) {}
fun `VideoPlayerScreen$lambda$60$lambda$59$lambda$56`(viewModel: SnapReelsViewModel, episode: com.example.data.Episode, a: androidx.compose.runtime.MutableState<*>, context: android.content.Context, scope: kotlinx.coroutines.CoroutineScope, b: androidx.compose.runtime.MutableState<*>, state: androidx.compose.runtime.State<*>, pagerState: androidx.compose.foundation.pager.PagerState): Any? = null
