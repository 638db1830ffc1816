// Stand-in for Facebook Audience Network's banner: a plain grey view whose ad loads at once.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

class AdView(context: Context, private val placementId: String, private val adSize: AdSize) : View(context), Ad {
    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun buildLoadAdConfig(): AdLoadConfig.Builder<AdListener> = AdLoadConfig.Builder()

    /** The result arrives on the main thread after this returns, as a network load would. */
    fun loadAd(config: AdLoadConfig<AdListener>) {
        Handler(Looper.getMainLooper()).post {
            if (placementId.isBlank()) config.listener?.onError(this, AdError(1, "No placement id"))
            else config.listener?.onAdLoaded(this)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((320 * density).toInt(), widthMeasureSpec),
            resolveSize((adSize.height * density).toInt(), heightMeasureSpec),
        )
    }
}
