// Stand-in for Google Play Billing: connects and finds products, but no purchase is ever paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
    }

    /** Every product asked for is found; a subscription comes with one offer. */
    fun queryProductDetailsAsync(
        params: QueryProductDetailsParams,
        listener: (BillingResult, List<ProductDetails>) -> Unit,
    ) {
        val details = params.productList.map { product ->
            val offers = if (product.productType == ProductType.SUBS) {
                listOf(ProductDetails.SubscriptionOfferDetails("offer:${product.productId}"))
            } else {
                null
            }
            ProductDetails(product.productId, product.productType, offers)
        }
        listener(BillingResult(BillingResponseCode.OK, ""), details)
    }

    /** The flow opens, then closes unpaid: the listener gets USER_CANCELED and no purchases. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "No payment was made."), null)
        return BillingResult(BillingResponseCode.OK, "")
    }

    companion object {
        fun newBuilder(context: Context): Builder = Builder()
    }
}
