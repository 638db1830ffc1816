/*
 * Watches a checkout page in a WebView and reports its outcome through shared Compose state and
 * callbacks. Page start and finish toggle the loading flag and refresh the title. When a
 * navigation URL carries a success or cancel status, the client sets the result, calls the
 * matching callback and stops that load.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class CheckoutWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val secureCheckoutStr: String,
    private val pageTitle: MutableState<String>,
    private val onSuccess: (packId: String?, sessionId: String?, gateway: String?) -> Unit,
    private val onCancel: () -> Unit,
    private val result: MutableState<CheckoutResult>
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isLoading.value = true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        isLoading.value = false
        // A missing or blank page title falls back to the supplied string.
        pageTitle.value = view?.title?.takeIf { it.isNotBlank() } ?: secureCheckoutStr
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL is left for the WebView to load normally.
        val url = request?.url?.toString() ?: return false
        return when {
            // Matching is by substring and success is tested first, so a URL containing both
            // markers counts as success.
            url.contains("status=success") -> {
                val uri = Uri.parse(url)
                val packId = uri.getQueryParameter("pack_id")
                val sessionId = uri.getQueryParameter("session_id")
                // Pack and session ids may be null, but a missing gateway becomes stripe.
                val gateway = uri.getQueryParameter("gateway") ?: "stripe"
                // The result is set before the callback runs, so the callback already sees
                // SUCCESS.
                result.value = CheckoutResult.SUCCESS
                onSuccess(packId, sessionId, gateway)
                true
            }

            url.contains("status=cancel") -> {
                result.value = CheckoutResult.CANCELLED
                onCancel()
                true
            }

            else -> false
        }
    }
}
