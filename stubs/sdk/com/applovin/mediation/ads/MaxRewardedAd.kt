// Stand-in for AppLovin MAX's rewarded ad: loads at once; showing rewards the user, then hides.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class MaxRewardedAd private constructor(private val adUnitId: String) {
    private var listener: MaxRewardedAdListener? = null

    var isReady = false
        private set

    fun setListener(listener: MaxRewardedAdListener) {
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
        // Always rewards 1, then hides at once; AppLovin MAX rewards a finished view and hides
        // once the user closes.
        listener?.onUserRewarded(ad, MaxReward(1))
        listener?.onAdHidden(ad)
    }

    companion object {
        fun getInstance(adUnitId: String, activity: Activity): MaxRewardedAd = MaxRewardedAd(adUnitId)
    }
}
