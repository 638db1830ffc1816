/*
 * Plays episodes of one drama in the full-screen player and checks paging, locking, unlocking by
 * coins or rewarded ad, and picking from the episode grid. openPlayer goes from Home through the
 * drama's detail screen to an episode row. swipeToNext swipes the pager to the following episode.
 * Both wait for the "EP n" label and the episode title. Results are checked against the test
 * server's coin balance, its unlocked episode ids and the newest entry of its watch history.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoPlayerScreenTest : AppTest() {
    /**
     * A new email for each test, so every test starts with the welcome 150 coins and no unlocked
     * episodes.
     */
    override val signedInEmail = "viewer${System.nanoTime()}@example.com"

    private val drama = "The Billionaire's Secret Bride"
    private val lockText = "This episode is locked. Unlock it to keep watching."
    /**
     * Episodes 1 to 3 share one title and later ones another, e.g. title(4) is "Episode 4: Unlock
     * Premium Secret".
     */
    private fun title(n: Int) = "Episode $n: " + if (n > 3) "Unlock Premium Secret" else "Truth Revealed"

    /**
     * The server puts the newest history entry first; an empty history gives null.
     */
    private fun lastWatchedEpisode() =
        serverUser("/library").getJSONArray("history").optJSONObject(0)?.optString("episodeId")

    /** Home, the drama, then episode [n]'s row on the detail screen: the player opens on it. */
    private fun openPlayer(n: Int) {
        waitForText(drama)
        // The title can appear more than once on Home, so the first match is taken.
        compose.onAllNodesWithText(drama)[0].performClick()
        // The episode rows arrive after the screen opens
        runUntil(15_000, "episode $n's row") {
            // Scrolling throws until the list holds a row with the title, so a failure only means
            // try again; the matcher picks the vertically scrollable list.
            runCatching {
                compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                    .performScrollToNode(hasText(title(n)))
            }.isSuccess
        }
        compose.onNodeWithText(title(n)).performClick()
        waitForText("EP $n")
        waitForText(title(n))
    }

    private fun swipeToNext(n: Int) {
        // The pager is found by its test tag, and an upward swipe moves it to the following
        // episode.
        compose.onNodeWithTag("player_pager").performTouchInput { swipeUp() }
        waitForText("EP $n")
        waitForText(title(n))
    }

    @Test
    fun playsAnEpisodeAndPagesToTheNext() {
        openPlayer(1)
        swipeToNext(2)
        // Once the pager has moved, episode 1's title no longer exists on screen.
        compose.onNodeWithText(title(1)).assertDoesNotExist()
        // Paging selected episode 2, which the server now holds as the last watched.
        runUntil(10_000) { lastWatchedEpisode() == "billionaires_bride_ep_2" }
    }

    @Test
    fun unlocksWithCoinsAndRefusesWhenCoinsRunShort() {
        // Episode 4 is reached by paging from 3, and it shows the lock text.
        openPlayer(3)
        swipeToNext(4)
        waitForText(lockText)
        compose.onNodeWithText("150 coins").assertExists()
        compose.onNodeWithText("Unlock with 12 coins").performClick()
        runUntil(10_000) { compose.onAllNodesWithText(lockText).fetchSemanticsNodes().isEmpty() }
        // The unlock charged episode 4's 12 coins: 150 - 12 = 138.
        assertEquals(138, serverUser().getInt("coins"))

        // Episode 5 with only 5 coins left: the server refuses and the message says why.
        serverUser(method = "PATCH", body = JSONObject().put("coins", 5))
        swipeToNext(5)
        // The server rejects this because 5 is below the 12 coins needed, and it changes nothing,
        // so the lock text stays and the balance remains 5.
        compose.onNodeWithText("Unlock with 12 coins").performClick()
        waitForText("Not enough coins. Top up your wallet to unlock.")
        compose.onNodeWithText(lockText).assertExists()
        assertEquals(5, serverUser().getInt("coins"))
    }

    @Test
    fun unlocksWithARewardedAd() {
        openPlayer(3)
        swipeToNext(4)
        waitForText(lockText)
        compose.onNodeWithText("Watch an ad to unlock").performClick()
        runUntil(10_000) { compose.onAllNodesWithText(lockText).fetchSemanticsNodes().isEmpty() }
        val user = serverUser()
        // An ad unlock charges no coins but adds the episode to the server's unlocked ids.
        assertEquals(150, user.getInt("coins"))
        assertTrue(user.getJSONArray("unlockedEpisodeIds").toString().contains("billionaires_bride_ep_4"))
        runUntil(10_000) { lastWatchedEpisode() == "billionaires_bride_ep_4" }
    }

    @Test
    fun picksAnEpisodeFromTheGrid() {
        openPlayer(1)
        compose.onNodeWithText("Episodes").performClick()
        // The grid header counts this drama's ten episodes.
        waitForText("Episodes (10)")
        compose.onNodeWithText(title(3)).performClick()
        // The grid closing shows the pick was taken; the player then shows episode 3, and the
        // server records it as last watched.
        runUntil(10_000) { compose.onAllNodesWithText("Episodes (10)").fetchSemanticsNodes().isEmpty() }
        waitForText("EP 3")
        waitForText(title(3))
        runUntil(10_000) { lastWatchedEpisode() == "billionaires_bride_ep_3" }
    }
}
