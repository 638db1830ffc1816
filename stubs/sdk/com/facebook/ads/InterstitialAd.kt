// Stand-in for Facebook Audience Network's interstitial: loads at once, shows and closes at once.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class InterstitialAd(context: Context, private val placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null

    var isAdLoaded = false
        private set

    fun buildLoadAdConfig(): AdLoadConfig.Builder<InterstitialAdListener> = AdLoadConfig.Builder()

    fun loadAd(config: AdLoadConfig<InterstitialAdListener>) {
        listener = config.listener
        Handler(Looper.getMainLooper()).post {
            if (placementId.isBlank()) {
                listener?.onError(this, AdError(1, "No placement id"))
            } else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            }
        }
    }

    fun show() {
        isAdLoaded = false
        listener?.onInterstitialDisplayed(this)
        // Dismissed right after display; Audience Network calls onInterstitialDismissed only when
        // the user closes the ad.
        listener?.onInterstitialDismissed(this)
    }
}
