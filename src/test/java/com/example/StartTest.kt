/*
 * Covers app start-up in separate AppTest classes, so each gets its own launch: a signed-out
 * start, a signed-in start, a server that is down at launch, and settings that force an update.
 * Server state is changed in beforeLaunch where a case needs it.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The start: splash while the server is checked, then login, home, the error or a forced update. */
class StartTest : AppTest() {

    @Test
    fun splashThenLogin() {
        // The splash title is checked before any wait, since it is meant to show only while the
        // server is checked.
        compose.onNodeWithText("Drama Reels").assertExists()
        waitForText("Sign in", substring = true)
    }
}

class SignedInStartTest : AppTest() {
    override val signedInEmail = "viewer@example.com"

    @Test
    fun signedInUserGoesHome() = waitForText("Home")
}

class ServerDownStartTest : AppTest() {
    /**
     * Holds the port so the server can come back at the same address the app was given.
     */
    private var port = 0

    override fun beforeLaunch() {
        port = server.port
        server.stop()
    }

    @Test
    fun errorThenRetryReachesTheApp() {
        waitForText("Could not connect", substring = true)
        // start(port) reuses the old port and resets nothing else in the server, so the retry
        // finds the same settings.
        server.start(port)
        compose.onNodeWithText("Retry").performClick()
        waitForText("Sign in", substring = true)
    }
}

class ForcedUpdateStartTest : AppTest() {
    override fun beforeLaunch() {
        // Turns the forced update on and sets versionCode to 5 in place of the default 1 that the
        // server's settings start with.
        server.settings.put("forceUpdateEnabled", true).put("versionCode", 5)
            .put("updateUrl", "https://example.com/app.apk")
    }

    @Test
    fun onlyTheUpdateScreenShowsAndItsButtonOpensTheAddress() {
        waitForText("Update Now")
        compose.onNodeWithText("Sign in", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Update Now").performClick()
        // Robolectric's shadow records the intent the button started, so the test can read its
        // action and address.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/app.apk", intent.dataString)
    }
}
