// Stand-in for Facebook Audience Network's rewarded video: loads at once; showing completes the video, then closes.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class RewardedVideoAd(context: Context, private val placementId: String) : Ad {
    private var listener: RewardedVideoAdListener? = null

    var isAdLoaded = false
        private set

    fun buildLoadAdConfig(): AdLoadConfig.Builder<RewardedVideoAdListener> = AdLoadConfig.Builder()

    fun loadAd(config: AdLoadConfig<RewardedVideoAdListener>) {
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
        listener?.onRewardedVideoCompleted()
        // Completes and closes at once, where Audience Network waits for the video and the user.
        listener?.onRewardedVideoClosed()
    }
}
