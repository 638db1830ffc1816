/*
 * Builds the app's root Compose tree as nested lambdas: themedContent applies MyApplicationTheme
 * to surfaceContent, surfaceContent fills the screen with a background-colored Surface, and
 * connectionContent decides what that Surface shows. connectionContent reads connection state, app
 * settings and login state from one SnapReelsViewModel. It shows the startup screen until the
 * state is Connected, then either the forced-update screen or a NavHost. Every NavHost destination
 * receives the same navController and view model.
 */
package com.example

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.ui.screens.BrandedStartupScreen
import com.example.ui.screens.DramaDetailScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.RewardsScreen
import com.example.ui.screens.TopUpScreen
import com.example.ui.screens.VideoPlayerScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.ConnectionState
import com.example.viewmodel.SnapReelsViewModel

internal object MainActivityContent {

    /**
     * Checking and Failed both keep the branded startup screen, so the navigation graph only
     * exists once the state is Connected.
     */
    internal val connectionContent: @Composable () -> Unit = {
        val viewModel: SnapReelsViewModel = viewModel()
        val connectionState by viewModel.connectionState.collectAsState()
        val appSettings by viewModel.appSettings.collectAsState()
        // Force an update only when the server reports a newer version and a download link
        val requiresForceUpdate = appSettings.forceUpdateEnabled &&
            appSettings.versionCode > 3 &&
            appSettings.updateUrl.isNotBlank()

        when (connectionState) {
            is ConnectionState.Checking, is ConnectionState.Failed -> BrandedStartupScreen(viewModel)
            is ConnectionState.Connected -> {
                // Example: with forceUpdateEnabled true and a non-blank updateUrl, versionCode 4
                // blocks navigation here, while versionCode 3 falls through to the normal graph.
                if (requiresForceUpdate) {
                    ForceUpdateScreen(appSettings.versionCode, appSettings.updateUrl)
                } else {
                    val navController = rememberNavController()
                    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
                    // Computed once because remember has no key, so the graph keeps its first
                    // start route and later login changes do not rebuild the NavHost.
                    val startDestination = remember { if (viewModel.isLoggedIn.value) "home" else "login" }

                    // Return to the login screen and clear the back stack once the user is logged out
                    LaunchedEffect(isLoggedIn) {
                        // The effect also runs on the first composition, so a logged-out start
                        // navigates to "login" again; a change to logged in triggers nothing here.
                        if (!isLoggedIn) {
                            navController.navigate("login") {
                                // Popping up to 0 inclusively empties the back stack, so Back
                                // after logout cannot reach earlier screens.
                                popUpTo(0) { inclusive = true }
                            }
                        }
                    }

                    // Routes are plain strings without arguments; each screen gets only the
                    // navController and the shared view model.
                    NavHost(navController, startDestination) {
                        composable("login") { LoginScreen(navController, viewModel) }
                        composable("home") { HomeScreen(navController, viewModel) }
                        composable("detail") { DramaDetailScreen(navController, viewModel) }
                        composable("player") { VideoPlayerScreen(navController, viewModel) }
                        composable("rewards") { RewardsScreen(navController, viewModel) }
                        composable("topup") { TopUpScreen(navController, viewModel) }
                    }
                }
            }
        }
    }

    internal val surfaceContent: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = connectionContent
        )
    }

    internal val themedContent: @Composable () -> Unit = {
        MyApplicationTheme(content = surfaceContent)
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda can be
     * passed straight to one.
     */
    internal val updateNowButtonContent: @Composable RowScope.() -> Unit = {
        Text("Update Now", fontWeight = FontWeight.Black)
    }
}
