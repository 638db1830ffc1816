package com.example

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.backend.BackendServer
import com.example.data.AppDatabase
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the backend replacement, points the app at it, optionally signs a user in, then launches
 * MainActivity as the program does.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    val server = BackendServer()

    /** Set to sign this email in (Firebase) before the activity starts. */
    open val signedInEmail: String? = null

    private val setup = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("api_url", server.start()).commit()
            // Statics outlive a test: the database and the view-model factory that holds the old Application.
            AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            FirebaseAuth.getInstance().signOut()
            signedInEmail?.let { email ->
                // Accounts outlive a test too: sign in where an earlier test made this one.
                val auth = FirebaseAuth.getInstance()
                if (!auth.createUserWithEmailAndPassword(email, "secret123").isSuccessful) auth.signInWithEmailAndPassword(email, "secret123")
            }
            beforeLaunch()
        }

        override fun after() = server.stop()
    }

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /** Runs after the server starts and before the activity launches. */
    open fun beforeLaunch() {}

    /** Lets the app run in real time (its I/O threads, the main looper's and Compose's clocks) until [done]. */
    fun runUntil(timeoutMillis: Long = 15_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(20)
        }
    }

    /** The backend replacement's user API, /api/user/[path], called as another device would: (status, body). */
    fun userApi(path: String, method: String = "GET", body: JSONObject? = null): Pair<Int, String> {
        val json = (body ?: JSONObject().takeIf { method != "GET" })?.toString()?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("http://127.0.0.1:${server.port}/api/user/$path").header("X-API-Key", "test")
        return OkHttpClient().newCall(request.method(method, json).build()).execute().use { it.code to it.body!!.string() }
    }

    /** The signed-in user's record on the backend replacement, or [path] below it (such as "/library"). */
    fun serverUser(path: String = "", method: String = "GET", body: JSONObject? = null) =
        JSONObject(userApi(FirebaseAuth.getInstance().currentUser!!.uid + path, method, body).second)

    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
        runUntil(timeoutMillis, "\"$text\"") {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
}
