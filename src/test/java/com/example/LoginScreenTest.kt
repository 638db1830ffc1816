package com.example

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.UserProfileEntity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The login screen: sign-up, sign-in, field errors and Google sign-in, each ending at home. */
class LoginScreenTest : AppTest() {
    // Firebase accounts outlive a test, so each test makes its own
    private val existingEmail = "ana${System.nanoTime()}@example.com"

    override fun beforeLaunch() {
        // An account made earlier: known to Firebase and to the server, with coins of its own
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(existingEmail, "secret123").result.user!!.uid
        FirebaseAuth.getInstance().signOut()
        userApi("create", "POST", JSONObject().put("uid", uid).put("email", existingEmail).put("displayName", "Ana"))
        userApi(uid, "PATCH", JSONObject().put("coins", 420))
    }

    @After
    fun restoreGoogleAccount() {
        GoogleSignIn.deviceAccountEmail = "viewer@example.com"
    }

    @Test
    fun signUpCreatesTheAccountAndLeavesLoginBehind() {
        openEmailForm()
        tap("Sign up")
        type("Name", "Mira Lane")
        type("Email", existingEmail)
        type("Password", "secret123")
        type("Confirm Password", "secret123")
        // A taken email signs nobody in
        tap("Sign up")
        waitForText("An account already exists for this email.")
        compose.onNodeWithText("Email").performScrollTo().performTextReplacement("mira.new@example.com")
        tap("Sign up")
        waitUntilLoginGone()

        val account = serverUser()
        assertEquals("Mira Lane", account.getString("displayName"))
        assertEquals(150, account.getInt("coins"))
        compose.onNodeWithText("Me").performClick()
        waitForText("Mira Lane")
        waitForText("150 coins")
        // "login" was dropped: Back from home leaves the app
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun signInLoadsTheExistingAccount() {
        openEmailForm()
        type("Email", existingEmail)
        type("Password", "wrong-password")
        tap("Sign in")
        // A wrong password signs nobody in
        waitForText("The email or password is wrong.")
        compose.onNodeWithText("Password").performScrollTo().performTextReplacement("secret123")
        tap("Sign in")
        waitUntilLoginGone()

        val profile = profile(existingEmail)
        assertEquals("Ana", profile.username)
        assertEquals(420, profile.coinBalance)
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, profile.uid)
    }

    @Test
    fun wrongOrEmptyFieldsStopWithTheirMessage() {
        openEmailForm()
        tap("Sign in")
        waitForText("Please enter your email and password")

        tap("Sign up")
        type("Name", "Short")
        type("Email", "short@example.com")
        tap("Sign up")
        waitForText("Please fill in all fields")

        type("Password", "abc")
        type("Confirm Password", "abc")
        tap("Sign up")
        waitForText("Password must be at least 6 characters")

        type("Password", "defghi")
        tap("Sign up")
        waitForText("Passwords do not match")
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun googleSignInWithTheDeviceAccount() {
        GoogleSignIn.deviceAccountEmail = ""
        waitForText("Sign in with Google")
        tap("Sign in with Google")
        waitForText("No Google account on this device.")

        GoogleSignIn.deviceAccountEmail = "gina@example.com"
        tap("Sign in with Google")
        waitUntilLoginGone()

        val profile = profile("gina@example.com")
        assertEquals("gina", profile.username)
        assertEquals("gina@example.com", JSONObject(userApi(profile.uid).second).getString("email"))
    }

    // The sign-out job (My tab) returning here is tested once the My tab exists.

    private fun openEmailForm() {
        waitForText("Continue with Email")
        tap("Continue with Email")
    }

    // The form scrolls on a small screen: each node is scrolled into view first
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)

    // The terms line stays on the login screen while it works, so its absence means "home"
    private fun waitUntilLoginGone() = runUntil(what = "login screen gone") {
        compose.onAllNodesWithText("By continuing", substring = true).fetchSemanticsNodes().isEmpty()
    }

    private fun profile(email: String): UserProfileEntity = runBlocking {
        AppDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>()).userProfileDao().getUserProfileDirect(email)!!
    }

}
