/*
 * Drives the wallet top-up flow from the My tab through pack and payment choice to the result
 * screens. It checks both the UI and the coins and transactions the test server keeps. A new
 * account starts with the server's 150-coin welcome bonus, so "150 coins" marks an untouched
 * balance. Card and PayPal end in a WebView, and finishCheckout finds it, reads the checkout
 * page's HTML over HTTP and hands the chosen link to the app's WebViewClient. Whether a finished
 * checkout pays depends on server.paid, which stays false unless a test sets it.
 */
package com.example

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class TopUpScreenTest : AppTest() {
    // A new account each test: the Firebase stand-in keeps accounts for the life of the process.
    override val signedInEmail = "buyer${System.nanoTime()}@example.com"

    /**
     * Resolves string resources through the activity so the labels match what the screen shows.
     */
    private fun text(id: Int) = compose.activity.getString(id)

    /** Home, the My tab, then its top-up button. */
    private fun openTopUp() {
        waitForText(text(R.string.tab_my))
        compose.onNodeWithText(text(R.string.tab_my)).performClick()
        compose.onNodeWithText(text(R.string.topup_wallet)).performScrollTo().performClick()
        waitForText("Select a Coin Pack")
    }

    private fun pay(pack: String, method: String) {
        openTopUp()
        waitForText("150 coins")
        compose.onNodeWithText(pack).performScrollTo().performClick()
        compose.onNodeWithText(method).performClick()
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none yet.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /** Follows the checkout page's link named [link], as the user tapping it would. */
    private fun finishCheckout(link: String) {
        // The WebView is added some time after the payment method is chosen, so the search repeats
        // for up to 15 seconds.
        compose.waitUntil(15_000) { findWebView(compose.activity.window.decorView) != null }
        val web = findWebView(compose.activity.window.decorView)!!
        // The URL is read on the main thread while idle, since WebView must be used from that
        // thread.
        val pageUrl = compose.runOnIdle { web.url!! }
        val page = URL(pageUrl).readText()
        // Takes the href of the anchor whose text is exactly [link]. For "Pay" with session cs_3
        // and pack coins_100 via stripe, that is the server's /pages/checkout address with
        // session_id=cs_3&status=success&pack_id=coins_100&gateway=stripe.
        val href = Regex("href=\"([^\"]*)\">$link<").find(page)!!.groupValues[1]
        // A relative href is resolved against the page's address; an absolute one comes out
        // unchanged.
        val target = URL(URL(pageUrl), href).toString()
        compose.runOnUiThread {
            // Calling the client's shouldOverrideUrlLoading directly lets the app's own handling
            // of the return address decide the outcome, with no page load.
            web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(target)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
        }
    }

    @Test
    fun googlePlayEndsUnpaidWithItsMessage() {
        pay("100 Coins", "Google Play")
        waitForText("Payment Cancelled")
        // The toast holds the failure text, and the server balance stays 150 because no purchase
        // was verified.
        assertEquals("Google Play purchase failed: No payment was made.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Back to Options").performClick()
        waitForText("Choose Payment Method")
        assertEquals(150, serverUser().getInt("coins"))
    }

    @Test
    fun stripeCheckoutOpenedThenCancelled() {
        pay("500 Coins", "Card (Stripe)")
        waitForText("Secure Checkout")
        finishCheckout("Cancel")
        waitForText("Payment Cancelled")
        compose.onNodeWithText("150 coins").assertExists()
    }

    @Test
    fun checkoutSuccessNotPaidIsNotCompleted() {
        pay("100 Coins", "PayPal")
        finishCheckout("Pay")
        // With paid false the server answers verify-purchase with success false, so the app shows
        // this screen and the balance stays 150.
        waitForText("Payment Not Completed")
        compose.onNodeWithText("150 coins").assertExists()
        assertEquals(150, serverUser().getInt("coins"))
    }

    @Test
    fun paidCheckoutAwardsCoinsAndListsTheTransaction() {
        // Lets the server's verify step credit the pack: 150 + 100 gives the 250 checked below.
        server.paid = true
        pay("100 Coins", "Card (Stripe)")
        finishCheckout("Pay")
        waitForText("100 coins have been added to your balance.")
        compose.onNodeWithText("Awesome!").performClick()
        waitForText("250 coins")
        // The server logs a purchase as the pack name followed by the gateway in brackets, which
        // gives "100 Coins (stripe)".
        assertTrue(serverUser("/transactions").toString().contains("100 Coins (stripe)"))
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("100 Coins (stripe)")
    }
}
