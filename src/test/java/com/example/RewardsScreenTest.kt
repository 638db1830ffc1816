package com.example

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class RewardsScreenTest : AppTest() {
    override val signedInEmail = "rewards@example.com"

    private fun str(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Opens the Rewards tab of the home screen and waits for the starting balance (150). */
    private fun openRewards() {
        waitForText(str(R.string.tab_rewards))
        compose.onAllNodesWithText(str(R.string.tab_rewards)).onFirst().performClick()
        waitForText(str(R.string.claim_bonus))
        waitForText("150")
    }

    @Test
    fun checkInAddsCoinsOnceADay() {
        openRewards()
        compose.onNodeWithText(str(R.string.claim_bonus)).performClick()
        waitForText("Day 1 Check-In successful", substring = true)
        waitForText("160")
        compose.onNodeWithText(str(R.string.awesome)).performClick()

        compose.onNodeWithText(str(R.string.claim_bonus)).performClick()
        waitForText("already checked in today", substring = true)
        compose.onNodeWithText(str(R.string.awesome)).performClick()
        compose.waitUntil(5_000) { gone(str(R.string.awesome)) }
        waitForText("160")
    }

    @Test
    fun linkTaskOpensItsAddressAndIsClaimableAfterItsTimer() {
        openRewards()
        compose.onNodeWithText(str(R.string.go)).performClick()
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith("/pages/visit"))

        // Counting down: not claimable yet.
        waitForText("10s")
        assertTrue(gone(str(R.string.claim)))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitForText(str(R.string.claim))
        compose.onNodeWithText(str(R.string.claim)).performClick()
        waitForText("170")
        compose.waitUntil(5_000) { gone(str(R.string.claim)) && gone(str(R.string.go)) }
    }

    @Test
    fun adTaskIsClaimedWhenRewarded() {
        openRewards()
        compose.onNodeWithText(str(R.string.watch)).performClick()
        waitForText("165")
        compose.waitUntil(5_000) { gone(str(R.string.watch)) }
    }
}
