package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.example.viewmodel.SnapReelsViewModel

// Placeholders until each screen is written; each screen's author deletes its line here.
@Composable fun RewardsScreen(navController: NavController, viewModel: SnapReelsViewModel) {}
