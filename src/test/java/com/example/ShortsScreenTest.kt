/*
 * Checks the Shorts tab on Home for a signed-in viewer. Each test first calls openShorts, which
 * switches to the tab and returns the drama shown on the feed's first page. Assertions read from
 * two places. The activity's SnapReelsViewModel state covers the feed and the player. The user's
 * library as the test server holds it covers likes and saves, so a like or save passes only once
 * it has reached the server.
 */
package com.example

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.data.Drama
import com.example.data.DummyData
import com.example.viewmodel.SnapReelsViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** Home's Shorts tab: a feed of first episodes, with like, save, episodes and watch full. */
class ShortsScreenTest : AppTest() {
    override val signedInEmail = "viewer@example.com"

    /**
     * ViewModelProvider on the activity returns the instance already kept in the activity's store,
     * so the test reads the same state the screen shows.
     */
    private fun viewModel() = ViewModelProvider(compose.activity)[SnapReelsViewModel::class.java]
    /**
     * Returns the array's JSON text, so the callers' "in" checks look for the drama id as a
     * substring of it.
     */
    private fun library(key: String) = serverUser("/library").getJSONArray(key).toString()
    /**
     * Requires a clickable node, so a plain label with the same text elsewhere on screen does not
     * end the wait.
     */
    private fun waitFor(text: String) = runUntil(what = "\"$text\" button") {
        compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the tab and returns the drama on its first page. */
    private fun openShorts(): Drama {
        waitForText("Shorts")
        compose.onNodeWithText("Shorts").performClick()
        waitForText("Watch full series")
        // Index 0 of preloadedShorts is the first page; waiting for its title confirms the screen
        // shows that drama.
        return viewModel().preloadedShorts.value[0].drama.also { waitForText(it.title) }
    }

    @Test
    fun feedOfFirstEpisodes() {
        openShorts()
        waitForText("Episode 1: Truth Revealed")
        val feed = viewModel().preloadedShorts.value
        // Both sides are sorted, so order is ignored, but every drama must appear once and no
        // other may.
        assertEquals(DummyData.Dramas.map { it.id }.sorted(), feed.map { it.drama.id }.sorted())
        // Here order counts: entry i must hold the episode "<its drama id>_ep_1", e.g. a drama
        // "abc" gives "abc_ep_1".
        assertEquals(feed.map { "${it.drama.id}_ep_1" }, feed.map { it.episode.id })
    }

    @Test
    fun likeChangesTheCount() {
        val drama = openShorts()
        // The like button shows the drama's like count, which starts at 0 here; after the tap it
        // must read 1.
        compose.onNode(hasText("0") and hasClickAction()).performClick()
        waitFor("1")
        runUntil(what = "like on the server") { drama.id in library("likedSeriesIds") }
    }

    @Test
    fun save() {
        val drama = openShorts()
        compose.onNode(hasText("Save") and hasClickAction()).performClick()
        waitFor("Saved")
        runUntil(what = "favourite on the server") { drama.id in library("favoriteSeriesIds") }
    }

    @Test
    fun episodesOpensThePlayersGrid() {
        val drama = openShorts()
        compose.onNodeWithText("Episodes").performClick()
        waitForText("Episodes (${drama.totalEpisodes})")
        waitForText("EP 1")
    }

    @Test
    fun watchFullOpensThePlayer() {
        val drama = openShorts()
        compose.onNodeWithText("Watch full series").performClick()
        waitForText("EP 1")
        assertEquals("${drama.id}_ep_1", viewModel().currentPlayingEpisode.value?.id)
        // Zero matches shows the player opened straight on episode 1 without the episode grid that
        // the Episodes button opens.
        compose.onAllNodesWithText("Episodes (${drama.totalEpisodes})").assertCountEquals(0)
    }
}
