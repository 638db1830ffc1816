// Stand-in for Google Mobile Ads' rewarded ad: loads at once; showing grants the reward, then closes.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, onUserEarnedReward: () -> Unit) {
        // Rewards and dismisses at once; Google Mobile Ads rewards after viewing and dismisses
        // once the user closes.
        onUserEarnedReward()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) callback.onAdFailedToLoad(LoadAdError(1, "No ad unit id"))
                else callback.onAdLoaded(RewardedAd())
            }
        }
    }
}
