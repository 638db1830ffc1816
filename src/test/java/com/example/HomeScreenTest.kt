/*
 * Runs the signed-in home screen end to end: browsing, search, category chips, resuming from
 * history, My List and History, transactions, language, sign-out and account deletion. Library
 * state is seeded by posting straight to the user's library endpoint and then pulled in with
 * pull-to-refresh. Results are checked on screen and again through the server's copy of the
 * library. The view model comes from the activity's ViewModelProvider, so tests read the same
 * refresh and playback state the screens use. Each test first calls waitForHome.
 */
package com.example

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.DummyData
import com.example.viewmodel.SnapReelsViewModel
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeScreenTest : AppTest() {
    // Firebase accounts outlive a test, so each test signs up its own
    override val signedInEmail = "viewer${System.nanoTime()}@example.com"

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Lazy because there is no Firebase user until the test has signed in; reading it at
     * construction would fail on the !!.
     */
    private val uid by lazy { FirebaseAuth.getInstance().currentUser!!.uid }
    private val bride = DummyData.Dramas[0]
    private val dragon = DummyData.Dramas.first { it.id == "dragon_king" }
    private val lies = DummyData.Dramas.first { it.id == "sweet_lies" }

    /**
     * The episode id is built as seriesId + "_ep_" + n, so library("updateHistory", "dragon_king",
     * episode = 3) sends "dragon_king_ep_3", the id resumeFromHistory later expects to be playing.
     */
    private fun library(action: String, seriesId: String, episode: Int = 1) = userApi("$uid/library", "POST", JSONObject()
        .put("action", action).put("seriesId", seriesId).put("episodeId", "${seriesId}_ep_$episode").put("episodeInSeason", episode))

    private fun serverHistory() = serverUser("/library").getJSONArray("watchHistory")

    private fun waitForHome() {
        waitForText(bride.title)
        // Home can draw before the server knows the account, so this also polls until the user
        // lookup answers 200.
        runUntil { userApi(uid).first == 200 }
    }

    // Pull to refresh reloads the catalogue and the library from the server
    private fun pullToRefresh() {
        compose.onNodeWithTag("home_grid").performTouchInput { swipeDown() }
        // The library sync that a refresh starts lands just after it: let it land before acting
        val settled = System.currentTimeMillis() + 1000
        // Both conditions must hold, so the wait lasts at least one second even when isRefreshing
        // is already false.
        runUntil { !viewModel().isRefreshing.value && System.currentTimeMillis() > settled }
    }

    /**
     * Polls until no node shows the text.
     */
    private fun gone(text: String) = runUntil {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    private fun openTab(label: String) = compose.onNodeWithText(label).performClick()

    /**
     * ViewModelProvider on the activity returns the instance the screens already share, not a new
     * one.
     */
    private fun viewModel() = ViewModelProvider(compose.activity)[SnapReelsViewModel::class.java]

    @Test
    fun browseAndOpenDrama() {
        waitForHome()
        compose.onAllNodesWithText(bride.title)[0].performClick()
        waitForText(bride.description)
    }

    @Test
    fun searchAndPickCategory() {
        waitForHome()
        compose.onNode(hasSetTextAction()).performTextInput("dragon")
        // Waiting for the first drama to vanish shows the query has been applied before the match
        // is checked.
        gone(bride.title)
        compose.onNodeWithText(dragon.title).assertExists()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The chip row scrolls sideways, so the category's chip is scrolled into view before the
        // click.
        compose.onNodeWithTag("category_chips").performScrollToNode(hasText(lies.category))
        compose.onNodeWithText(lies.category).performClick()
        gone(bride.title)
        compose.onNodeWithText(lies.title).assertExists()
        // With the search cleared, the chip alone now decides: the dragon drama, in another
        // category, is absent.
        compose.onNodeWithText(dragon.title).assertDoesNotExist()
    }

    @Test
    fun resumeFromHistory() {
        waitForHome()
        library("updateHistory", dragon.id, episode = 3)
        pullToRefresh()
        waitForText("Continue Watching")
        // "EP 3" is the Continue Watching card for the seeded episode; tapping it should make
        // dragon_king_ep_3 the playing episode.
        compose.onNodeWithText("EP 3").performClick()
        runUntil { viewModel().currentPlayingEpisode.value?.id == "dragon_king_ep_3" }
    }

    @Test
    fun myListFavoritesAndHistory() {
        waitForHome()
        library("toggleFavorite", lies.id)
        // Bride is sent before dragon, so dragon is the newest history entry.
        library("updateHistory", bride.id, episode = 2)
        library("updateHistory", dragon.id, episode = 1)
        pullToRefresh()
        waitForText("Continue Watching")
        openTab("My List")
        waitForText(lies.title)
        openTab("History")
        waitForText(dragon.title)
        // The newest entry comes first; removing it leaves the other
        compose.onAllNodesWithContentDescription("Clear")[0].performClick()
        gone(dragon.title)
        // Reads the server's history series ids in order; after the dragon entry is removed, only
        // the bride's remains.
        assertEquals(listOf(bride.id), (0 until serverHistory().length()).map { serverHistory().getJSONObject(it).getString("seriesId") })
        compose.onNodeWithText("Clear History").performClick()
        waitForText("Nothing here yet")
        assertEquals(0, serverHistory().length())
    }

    @Test
    fun transactionsListed() {
        waitForHome()
        // A check-in posted on the server should be listed on the Me tab beside the +150 welcome
        // bonus.
        userApi("$uid/checkin", "POST")
        openTab("Me")
        waitForText("Welcome bonus")
        waitForText("+150")
        waitForText("Day 1 check-in")
    }

    @Test
    fun languageChanged() {
        waitForHome()
        openTab("Me")
        waitForText("English")
        compose.onNodeWithText("Language").performScrollTo().performClick()
        compose.onNodeWithText("Español").performClick()
        waitForText("Español")
        gone("English")
        // The chosen language persists in the "snapreels_settings" preferences under
        // "language_code".
        val prefs = context.getSharedPreferences("snapreels_settings", Context.MODE_PRIVATE)
        assertEquals("es", prefs.getString("language_code", null))
    }

    @Test
    fun signOut() {
        waitForHome()
        openTab("Me")
        compose.onNodeWithText("Sign Out").performScrollTo().performClick()
        waitForText("Continue with Email")
        // The Me tab disappearing shows the app has left home.
        gone("Me")
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun deleteAccountRefusedThenDone() {
        waitForHome()
        openTab("Me")
        compose.onNodeWithText("Delete Account").performScrollTo().performClick()
        val confirm = compose.onNodeWithText("Delete Permanently")
        // The confirm button stays disabled until the acknowledgement is ticked.
        confirm.assertIsNotEnabled()
        compose.onNodeWithText("I understand", substring = true).performClick()
        confirm.assertIsEnabled()
        // The session has lapsed: the view model refuses and the dialog shows why
        FirebaseAuth.getInstance().signOut()
        confirm.performClick()
        waitForText("You must be signed in to delete your account.")
        // The refused attempt must leave the server account in place, so the lookup still answers
        // 200.
        assertEquals(200, userApi(uid).first)
        // Signing back in with the account's password lets the second attempt go through.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(signedInEmail, "secret123")
        confirm.performClick()
        gone("Me")
        // Once deleted, the server answers 404 for the uid.
        assertEquals(404, userApi(uid).first)
    }
}
