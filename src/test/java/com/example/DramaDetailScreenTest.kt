/*
 * Drives the first dummy drama's detail page through the Compose test rule. A shared base opens
 * the page from Home and scrolls episode rows into view. Its subclasses check the locks, a coin
 * unlock, the favourite toggle and a refused unlock. Coin counts are checked against the server's
 * record of the user, not only the screen.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.data.DummyData
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The first drama's page, opened from Home, for a signed-in user. */
abstract class DramaDetailBase : AppTest() {
    override val signedInEmail = "viewer@example.com"

    val drama = DummyData.Dramas[0]
    val locked = hasContentDescription("Locked VIP episode")
    /**
     * Episodes 1 to 3 read "Truth Revealed" and every later one "Unlock Premium Secret", so
     * title(4) is "Episode 4: Unlock Premium Secret".
     */
    fun title(n: Int) = "Episode $n: " + if (n > 3) "Unlock Premium Secret" else "Truth Revealed"
    /**
     * Requiring a click action as well as the text picks the row itself rather than another node
     * showing the same title.
     */
    fun row(n: Int) = compose.onNode(hasText(title(n)) and hasClickAction())

    fun openDetail() {
        waitForText(drama.title)
        // The title can appear more than once on Home, so the first match is clicked.
        compose.onAllNodesWithText(drama.title)[0].performClick()
        waitForText("Episodes (${drama.totalEpisodes})")
        // The header can show before the list has rows; showRow(1) is retried until it stops
        // throwing.
        runUntil(what = "the episode rows") { runCatching { showRow(1) }.isSuccess }
    }

    fun showRow(n: Int) {
        // The episode list is the scrollable node with a vertical scroll range; scrolling it to
        // the title brings an off-screen row into the tree so row(n) can find it.
        compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(title(n)))
    }
}

/** Episodes with their locks, unlocking with coins, the favourite. */
class DramaDetailScreenTest : DramaDetailBase() {
    @Test
    fun episodesListedWithTheirLocks() {
        openDetail()
        row(1).assert(hasText("1")).assert(!locked)
        showRow(3)
        row(3).assert(!locked)
        showRow(4)
        // Episode 4 is the first locked one, and its row shows its price of 12 coins.
        row(4).assert(locked).assert(hasText("12"))
        showRow(drama.totalEpisodes)
        row(drama.totalEpisodes).assert(locked)
    }

    @Test
    fun unlockWithCoinsThenPlay() {
        openDetail()
        showRow(4)
        row(4).performClick()
        compose.onNodeWithText("Unlock now (12 coins)").performClick()
        waitForText("EP 4")
        assertEquals("Episode unlocked!", ShadowToast.getTextOfLatestToast())
        // 138 is the 150-coin welcome balance less the 12 coins, read from the server so the
        // charge is known to have reached it.
        assertEquals(138, serverUser().getInt("coins"))
    }

    @Test
    fun favouriteToggledAndBack() {
        openDetail()
        fun favourites() = serverUser("/library").getJSONArray("favoriteSeriesIds").toString()
        compose.onNodeWithTag("toggle_favorite_button").performClick()
        // Saving reaches the server after the tap, so this polls for up to 10 seconds.
        runUntil(10_000, "favourite saved") { drama.id in favourites() }
        compose.onNodeWithTag("toggle_favorite_button").performClick()
        runUntil(10_000, "favourite removed") { drama.id !in favourites() }
    }
}

/** A returning user who has 5 coins left: the 12-coin episode is refused with its message. */
class DramaDetailShortOfCoinsTest : DramaDetailBase() {
    override fun beforeLaunch() {
        // Before launch, the account is created on the server for the signed-in Firebase user,
        // then its coins are set to 5, below the 12-coin price.
        FirebaseAuth.getInstance().currentUser!!.let { userApi("create", "POST", JSONObject().put("uid", it.uid).put("email", it.email)) }
        serverUser(method = "PATCH", body = JSONObject().put("coins", 5))
    }

    @Test
    fun tooFewCoinsRefused() {
        openDetail()
        showRow(4)
        row(4).performClick()
        waitForText("5 coins")
        compose.onNodeWithText("Insufficient balance").performClick()
        assertEquals("Not enough coins. Top up your wallet to unlock.", ShadowToast.getTextOfLatestToast())
        // The refused unlock leaves the row locked and the server balance at 5.
        row(4).assert(locked)
        assertEquals(5, serverUser().getInt("coins"))
    }
}
