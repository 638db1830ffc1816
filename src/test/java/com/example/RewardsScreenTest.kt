package com.example

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.viewmodel.SnapReelsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RewardsScreenTest : AppTest() {
    override val signedInEmail = "rewards@example.com"

    // A short link timer (the settings' own is 10 s) keeps the link test quick.
    override fun beforeLaunch() {
        server.settings.getJSONArray("rewardTasks").getJSONObject(0).put("timerSeconds", 2)
    }

    private fun str(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Opens the Rewards tab of the home screen and waits for the starting balance (150). */
    private fun openRewards() {
        waitForText(str(R.string.tab_rewards))
        compose.onAllNodesWithText(str(R.string.tab_rewards)).onFirst().performClick()
        waitForText(str(R.string.claim_bonus))
        waitForText("150")
        // The profile sync that the start's data load begins lands just after it: let it land before acting
        runUntil(what = "the data load") { ViewModelProvider(compose.activity)[SnapReelsViewModel::class.java].hasCompletedDataLoad.value }
        val settled = System.currentTimeMillis() + 1000
        runUntil { System.currentTimeMillis() > settled }
    }

    @Test
    fun checkInAddsCoinsOnceADay() {
        openRewards()
        tap(str(R.string.claim_bonus))
        waitForText("Day 1 Check-In successful", substring = true)
        waitForText("160")
        compose.onNodeWithText(str(R.string.awesome)).performClick()

        tap(str(R.string.claim_bonus))
        waitForText("already checked in today", substring = true)
        compose.onNodeWithText(str(R.string.awesome)).performClick()
        runUntil { gone(str(R.string.awesome)) }
        waitForText("160")
    }

    @Test
    fun linkTaskOpensItsAddressAndIsClaimableAfterItsTimer() {
        openRewards()
        tap(str(R.string.go))
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith("/pages/visit"))

        // Counting down: not claimable yet.
        waitForText("2s")
        assertTrue(gone(str(R.string.claim)))

        // The timer's delays run on the compose clock and it measures real time: let both run.
        runUntil(what = "Claim") { compose.mainClock.advanceTimeBy(20); !gone(str(R.string.claim)) }
        tap(str(R.string.claim))
        waitForText("170")
        runUntil { gone(str(R.string.claim)) && gone(str(R.string.go)) }
    }

    @Test
    fun adTaskIsClaimedWhenRewarded() {
        openRewards()
        tap(str(R.string.watch))
        waitForText("165")
        runUntil { gone(str(R.string.watch)) }
    }
}
