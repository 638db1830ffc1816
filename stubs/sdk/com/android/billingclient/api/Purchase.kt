// Stand-in for Google Play Billing's purchase; the stand-in never makes one.
package com.android.billingclient.api

class Purchase internal constructor(val orderId: String?, val purchaseToken: String)
