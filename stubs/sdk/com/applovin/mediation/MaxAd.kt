// Stand-in for AppLovin MAX's loaded ad, its errors and its reward.
package com.applovin.mediation

class MaxAd(val adUnitId: String)

class MaxError(val code: Int, val message: String)

class MaxReward(val amount: Int)
