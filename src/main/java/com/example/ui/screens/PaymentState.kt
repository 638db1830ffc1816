/*
 * Steps of a payment flow, from idle through processing or WebView checkout to success with
 * awarded coins or cancellation.
 */
package com.example.ui.screens

sealed class PaymentState {
    object Idle : PaymentState()
    object Processing : PaymentState()
    data class Success(val awardedCoins: Int) : PaymentState()
    object Cancelled : PaymentState()
    data class WebViewCheckout(val url: String, val packId: String, val gateway: String) :
        PaymentState()

    data class CheckoutRedirected(val url: String) : PaymentState()
}
