// Stand-in for AppLovin MAX's interstitial: loads at once, shows and hides at once.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

class MaxInterstitialAd(private val adUnitId: String, activity: Activity) {
    private var listener: MaxAdListener? = null

    var isReady = false
        private set

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isBlank()) {
                listener?.onAdLoadFailed(adUnitId, MaxError(1, "No ad unit id"))
            } else {
                isReady = true
                listener?.onAdLoaded(MaxAd(adUnitId))
            }
        }
    }

    fun showAd() {
        isReady = false
        val ad = MaxAd(adUnitId)
        listener?.onAdDisplayed(ad)
        // Hidden right after being displayed; AppLovin MAX calls onAdHidden only once the user
        // closes the ad.
        listener?.onAdHidden(ad)
    }
}
