package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.example.R
import com.example.data.CoinPackModel
import com.example.viewmodel.SnapReelsViewModel

private fun startBillingConnection(
    context: Context,
    selectedPack: MutableState<CoinPackModel?>,
    paymentProcessingState: MutableState<PaymentState>,
    viewModel: SnapReelsViewModel
) {
    // Throws if no pack is selected, so callers must set selectedPack before starting a purchase.
    val pack = selectedPack.value!!
    val productId = pack.googleProductId
    
    // A blank product id is rejected before the state becomes Processing, so the UI never shows a
    // spinner for it.
    if (productId.isBlank()) {
        Toast.makeText(context, context.getString(R.string.gplay_id_not_set), Toast.LENGTH_LONG).show()
        return
    }

    // Every failure path below moves the state back to Idle or Cancelled, so Processing never
    // stays set after an error.
    paymentProcessingState.value = PaymentState.Processing
    
    // This listener runs only after launchBillingFlow and reads selectedPack as it stands at that
    // moment, not as it was when the purchase started.
    val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            // Only the first purchase in the batch is verified.
            val purchase = purchases[0]
            // Falls back to the purchase token when no order id is available
            val purchaseToken = purchase.orderId ?: purchase.purchaseToken
            val packId = selectedPack.value!!.id
            viewModel.verifyGooglePlayPurchase(packId, purchaseToken) { success ->
                if (success) {
                    val amount = selectedPack.value!!.amount
                    paymentProcessingState.value = PaymentState.Success(amount)
                } else {
                    paymentProcessingState.value = PaymentState.Idle
                    Toast.makeText(context, "Purchase verification failed. Please contact support.", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // Every non-OK code, including a user cancel, and an OK result with no purchases both
            // end as Cancelled.
            paymentProcessingState.value = PaymentState.Cancelled
            Toast.makeText(context, context.getString(R.string.gplay_purchase_failed, billingResult.debugMessage), Toast.LENGTH_LONG).show()
        }
    }

    val billingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    billingClient.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Query product details
                val productType = if (selectedPack.value!!.type == "vip" || selectedPack.value!!.type == "membership") 
                    BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
                
                val productIds = listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()
                )
                
                val queryParams = QueryProductDetailsParams.newBuilder().setProductList(productIds).build()
                billingClient.queryProductDetailsAsync(queryParams) { queryResult, productDetailsList ->
                    if (queryResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                        // launchBillingFlow needs an Activity, and this cast fails for any context
                        // that is not itself an Activity.
                        val activity = context as? Activity
                        if (activity != null) {
                            val productDetails = productDetailsList[0]
                            
                            // Subscriptions use the first available offer
                            var offerToken: String? = null
                            if (productType == BillingClient.ProductType.SUBS) {
                                // Stays null for INAPP products, and also for a subscription that
                                // has no offers.
                                offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                            }
                            
                            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .apply {
                                    // The offer token is set only when one was found. One-time
                                    // products are built without it.
                                    if (offerToken != null) {
                                        setOfferToken(offerToken)
                                    }
                                }
                                .build()
                            
                            val productDetailsParamsList = listOf(productDetailsParams)
                            val billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build()
                            
                            // OK here only means the flow was shown. The purchase result arrives
                            // later in purchasesUpdatedListener.
                            val billingFlowResult = billingClient.launchBillingFlow(activity, billingFlowParams)
                            if (billingFlowResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                paymentProcessingState.value = PaymentState.Idle
                                Toast.makeText(context, context.getString(R.string.gplay_purchase_failed, billingFlowResult.debugMessage), Toast.LENGTH_LONG).show()
                            }
                        } else {
                            paymentProcessingState.value = PaymentState.Idle
                            Toast.makeText(context, context.getString(R.string.activity_context_error), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // An empty details list is reported as a product id mismatch.
                        paymentProcessingState.value = PaymentState.Idle
                        Toast.makeText(context, context.getString(R.string.gplay_product_id_mismatch, productId), Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                paymentProcessingState.value = PaymentState.Idle
                Toast.makeText(context, context.getString(R.string.billing_conn_failed, billingResult.debugMessage), Toast.LENGTH_LONG).show()
            }
        }
        // A disconnect at any stage resets the state to Idle.
        override fun onBillingServiceDisconnected() {
            paymentProcessingState.value = PaymentState.Idle
        }
    })
}

/**
 * A null URL from createCheckoutSession means the session failed. On success, the URL, pack id and
 * provider "stripe" are handed to the WebView checkout state.
 */
private suspend fun startStripeCheckout(
    context: Context,
    selectedPack: MutableState<CoinPackModel?>,
    paymentProcessingState: MutableState<PaymentState>,
    viewModel: SnapReelsViewModel
) {
    paymentProcessingState.value = PaymentState.Processing
    val packId = selectedPack.value!!.id
    val url = viewModel.createCheckoutSession(packId, "stripe")
    if (url != null) {
        val selectedPackId = selectedPack.value!!.id
        paymentProcessingState.value = PaymentState.WebViewCheckout(url, selectedPackId, "stripe")
    } else {
        paymentProcessingState.value = PaymentState.Idle
        Toast.makeText(context, "Stripe checkout failed. Please verify keys in admin.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Same flow as startStripeCheckout, with the provider "paypal".
 */
private suspend fun startPayPalCheckout(
    context: Context,
    selectedPack: MutableState<CoinPackModel?>,
    paymentProcessingState: MutableState<PaymentState>,
    viewModel: SnapReelsViewModel
) {
    paymentProcessingState.value = PaymentState.Processing
    val packId = selectedPack.value!!.id
    val url = viewModel.createCheckoutSession(packId, "paypal")
    if (url != null) {
        val selectedPackId = selectedPack.value!!.id
        paymentProcessingState.value = PaymentState.WebViewCheckout(url, selectedPackId, "paypal")
    } else {
        paymentProcessingState.value = PaymentState.Idle
        Toast.makeText(context, "PayPal checkout failed. Please verify keys in admin.", Toast.LENGTH_LONG).show()
    }
}
