// Stand-in for Google Mobile Ads: ads load and show at once, no network.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        onInitializationComplete()
    }
}
