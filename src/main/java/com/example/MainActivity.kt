/*
 * Starts the app's Compose UI and supplies the screen that blocks use until the app is updated.
 * MainActivity installs the themed content tree held in MainActivityContent. ForceUpdateScreen is
 * a centred column with the logo, a message naming the required version code, and a button that
 * opens the update link through the system.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored lambda supplies the whole tree, including theme and background, each time the
        // activity is created.
        setContent(content = MainActivityContent.themedContent)
    }
}

/** Shown instead of all navigation while the server requires a newer version. */
@Composable
fun ForceUpdateScreen(versionCode: Int, updateUrl: String) {
    // Read during composition because composition locals cannot be read inside the click lambda,
    // which runs outside composition.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The app name is the description, so accessibility services announce the logo by name.
        Image(painterResource(R.drawable.app_logo), contentDescription = stringResource(R.string.app_name), modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(24.dp))
        Text(
            "A new version (v$versionCode) is available. Please update to continue.",
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        // ACTION_VIEW with the parsed link lets the system pick the app that handles it, such as a
        // browser.
        Button(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))) },
            content = MainActivityContent.updateNowButtonContent
        )
    }
}
