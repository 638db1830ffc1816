// Stand-in for Facebook Audience Network: ads load and show at once, no network.
package com.facebook.ads

import android.content.Context

object AudienceNetworkAds {
    fun initialize(context: Context) {}
}
