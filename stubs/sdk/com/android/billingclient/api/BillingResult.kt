// Stand-in for Google Play Billing's result: a response code and a message.
package com.android.billingclient.api

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)
