// Stand-in for Facebook Audience Network's banner size, in dp.
package com.facebook.ads

class AdSize private constructor(val height: Int) {
    companion object {
        val BANNER_HEIGHT_50 = AdSize(50)
    }
}
