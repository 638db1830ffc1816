/*
 * Draws the splash that MainActivityContent shows while the connection state is Checking or
 * Failed. The screen collects the view model's connectionState itself. While the check runs it
 * shows a spinner. Once the state is Failed it shows an error message and a retry button that
 * calls checkConnection. The logo and app name sit above both cases in a centred column.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SoftGrey
import com.example.viewmodel.ConnectionState
import com.example.viewmodel.SnapReelsViewModel

/** Splash shown while the server connection is checked, with a retry once it has failed. */
@Composable
fun BrandedStartupScreen(viewModel: SnapReelsViewModel) {
    // Collected here instead of being passed in, so this screen recomposes by itself whenever the
    // state changes, including after a retry.
    val connectionState by viewModel.connectionState.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No description, because the app name is written in the text right below and would
        // otherwise be announced twice.
        Image(painterResource(R.drawable.app_logo), contentDescription = null, modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.app_name), color = PureWhite, fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(32.dp))
        // Any state other than Failed shows the spinner; within MainActivityContent's routing that
        // means Checking.
        if (connectionState is ConnectionState.Failed) {
            Text(stringResource(R.string.connection_error_msg), color = SoftGrey, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // Retry only calls checkConnection; the result comes back through connectionState, not
            // through a return value.
            Button(
                onClick = { viewModel.checkConnection() },
                colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed)
            ) {
                Text(stringResource(R.string.retry), color = PureWhite)
            }
        } else {
            CircularProgressIndicator(color = CrimsonRed)
        }
    }
}
