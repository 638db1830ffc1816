// Stand-in for AppLovin MAX's banner: a plain grey view whose ad loads at once.
package com.applovin.mediation.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError

class MaxAdView(private val adUnitId: String, context: Context) : View(context) {
    private var listener: MaxAdViewAdListener? = null

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    /** The result arrives on the main thread after this returns, as a network load would. */
    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isBlank()) listener?.onAdLoadFailed(adUnitId, MaxError(1, "No ad unit id"))
            else listener?.onAdLoaded(MaxAd(adUnitId))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((320 * density).toInt(), widthMeasureSpec),
            resolveSize((50 * density).toInt(), heightMeasureSpec),
        )
    }
}
