// Stand-in for Google Mobile Ads' banner: a plain grey view whose ad loads at once.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

class AdView(context: Context) : View(context) {
    private var adSize = AdSize.BANNER
    var adUnitId: String = ""
    var adListener: AdListener? = null

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    /** The result arrives on the main thread after this returns, as a network load would. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.isBlank()) adListener?.onAdFailedToLoad(LoadAdError(1, "No ad unit id"))
            else adListener?.onAdLoaded()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((adSize.width * density).toInt(), widthMeasureSpec),
            resolveSize((adSize.height * density).toInt(), heightMeasureSpec),
        )
    }
}
