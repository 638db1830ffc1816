/*
 * Renders the wallet screen and drives a purchase state machine held in paymentState. Picking a
 * pack opens a payment-method dialog, and choosing a method moves the state to Processing. Stripe
 * and PayPal then move it to WebViewCheckout, which replaces the whole screen with the gateway
 * page. Google Play runs through billing client callbacks that end in Success, Cancelled or Idle.
 * When a checkout page reports success, verifyAndAwardPurchase decides between Success and
 * CheckoutRedirected. selectedPack, paymentState and lastCheckout are remembered states shared by
 * the composables and the start functions, and those functions must be called with a pack already
 * selected.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.example.R
import com.example.data.CoinPackModel
import com.example.ui.theme.CardGrey
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DarkerSlate
import com.example.ui.theme.MetallicGold
import com.example.viewmodel.SnapReelsViewModel
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Balance and VIP state, coin packs and VIP passes from the settings, and the payment methods the
 * settings enable. A purchase completes only when the backend verifies it paid.
 */
@Composable
fun TopUpScreen(
    navController: NavController,
    viewModel: SnapReelsViewModel
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userProfile by viewModel.userProfile.collectAsState()
    val isVip by viewModel.isVipActive.collectAsState()
    val settings by viewModel.appSettings.collectAsState()

    // The pack whose payment dialog is open, with null hiding the dialog. It stays set during the
    // purchase so the start functions and the success message can still read it.
    val selectedPack = remember { mutableStateOf<CoinPackModel?>(null) }
    // Chooses what is drawn over the wallet. Idle allows the method dialog, Processing shows the
    // spinner, WebViewCheckout replaces the screen, and Success, Cancelled and CheckoutRedirected
    // each show a result dialog.
    val paymentState = remember { mutableStateOf<PaymentState>(PaymentState.Idle) }
    // Kept after a checkout page returns, so the reopen button can restore the same URL, pack id
    // and gateway.
    val lastCheckout = remember { mutableStateOf<PaymentState.WebViewCheckout?>(null) }
    // A null pack counts as a coin pack. The same two type strings make the Play billing flow
    // query a subscription instead of a one-time product.
    val isVipPack = { pack: CoinPackModel? -> pack?.type == "vip" || pack?.type == "membership" }

    // Read once per composition, so every branch below sees the same snapshot and a new state only
    // shows on the next recomposition.
    val state = paymentState.value
    // While a checkout page is open it is the only content: the early return skips the wallet, the
    // method dialog and the result overlays.
    if (state is PaymentState.WebViewCheckout) {
        // Values the page could not supply fall back to the state's own pack id and gateway, and a
        // missing session id is sent as an empty string.
        CheckoutWebView(state, onSuccess = { packId, sessionId, gateway ->
            scope.launch {
                // Saved before the state leaves WebViewCheckout, because that state is the only
                // holder of the URL.
                lastCheckout.value = state
                paymentState.value = PaymentState.Processing
                val id = packId ?: state.packId
                val paid = viewModel.verifyAndAwardPurchase(id, gateway ?: state.gateway, sessionId ?: "")
                // The award amount is the pack with that id in the settings, else the selected
                // pack, else 0. Example: if id "p1" is missing from the settings and the selected
                // pack has amount 500, the dialog reports 500.
                val amount = settings.coinPacks.find { it.id == id }?.amount ?: selectedPack.value?.amount ?: 0
                // Back from checkout but not verified as paid: the purchase is not completed.
                paymentState.value = if (paid) PaymentState.Success(amount) else PaymentState.CheckoutRedirected(state.url)
            }
        }, onCancel = { paymentState.value = PaymentState.Cancelled })
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkerSlate)
            .statusBarsPadding()
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text(stringResource(R.string.topup_wallet), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Balance and VIP state
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(CardGrey)
                    .padding(16.dp)
            ) {
                Text(stringResource(R.string.your_balance), color = Color.Gray, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(22.dp), tint = MetallicGold)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        stringResource(R.string.coins_count_label, userProfile?.coinBalance ?: 0),
                        color = MetallicGold,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    if (isVip) stringResource(R.string.vip_active) else stringResource(R.string.vip_not_active),
                    color = if (isVip) MetallicGold else Color.LightGray,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // A null expiry becomes an empty string, which counts as blank and hides the
                // expiry line.
                val expiry = userProfile?.vipExpiry.orEmpty()
                if (isVip && expiry.isNotBlank()) {
                    // take(10) keeps at most the first 10 characters of the stored expiry; a
                    // shorter value is shown whole.
                    Text(stringResource(R.string.expires_date, expiry.take(10)), color = Color.Gray, fontSize = 12.sp)
                }
            }

            // partition returns the matching packs first, so the destructuring gives VIP passes,
            // then coin packs. The list below shows coin packs first anyway.
            val (vipPacks, coinPacks) = settings.coinPacks.partition { isVipPack(it) }
            // A section and its title appear only when it has packs, so an empty pack list in the
            // settings shows neither heading.
            listOf(R.string.select_coin_pack to coinPacks, R.string.select_vip_pass to vipPacks).forEach { (title, packs) ->
                if (packs.isNotEmpty()) {
                    Text(stringResource(title), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // Tapping a row only records the pack. Payment starts from the method dialog
                    // that the selection opens.
                    packs.forEach { pack ->
                        PackRow(pack, isVipPack(pack)) { selectedPack.value = pack }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    // Payment methods for the chosen pack, offered while no payment is under way.
    val pack = selectedPack.value
    // Requiring Idle hides the dialog during Processing and the result dialogs. After Cancelled
    // resets to Idle with the pack still selected, the dialog comes back; Success clears the pack,
    // so it does not.
    if (pack != null && state is PaymentState.Idle) {
        // There is no confirm button because each method button starts its own flow. Dismissing or
        // Cancel clears the selection, which hides the dialog.
        AlertDialog(
            onDismissRequest = { selectedPack.value = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { selectedPack.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.choose_payment_method), fontWeight = FontWeight.Bold, color = Color.White) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Example line: a pack named "Gold" priced 4.5 reads "Gold · $4.50".
                    Text("${pack.name} · ${price(pack)}", color = Color.LightGray, fontSize = 14.sp)
                    // Each method appears only when its settings flag is on. With all three off,
                    // the dialog holds just the pack line and Cancel.
                    if (settings.googlePayEnabled) {
                        MethodButton(Icons.Default.ShoppingCart, stringResource(R.string.google_pay)) {
                            // Google Play is driven by billing callbacks and needs no coroutine,
                            // unlike the two web checkouts below.
                            startBillingConnection(context, selectedPack, paymentState, viewModel)
                        }
                    }
                    if (settings.stripeEnabled) {
                        MethodButton(Icons.Default.CreditCard, stringResource(R.string.stripe_card)) {
                            // Launched in the composition's scope, so the session request is
                            // cancelled if the screen leaves composition.
                            scope.launch { startStripeCheckout(context, selectedPack, paymentState, viewModel) }
                        }
                    }
                    if (settings.paypalEnabled) {
                        MethodButton(Icons.Default.AccountBalanceWallet, stringResource(R.string.paypal)) {
                            scope.launch { startPayPalCheckout(context, selectedPack, paymentState, viewModel) }
                        }
                    }
                }
            },
            containerColor = DarkerSlate
        )
    }

    // These overlays come after the wallet Column, so they draw on top of it. Idle needs nothing
    // here, and WebViewCheckout never reaches this point because of the early return.
    when (state) {
        is PaymentState.Processing -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f)),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = CrimsonRed)
                Spacer(modifier = Modifier.height(12.dp))
                Text(stringResource(R.string.connecting_payment_gateway), color = Color.White)
            }
        }
        is PaymentState.Success -> ResultDialog(
            stringResource(R.string.payment_successful_emoji),
            if (isVipPack(pack)) stringResource(R.string.purchase_confirmed_desc)
            else stringResource(R.string.awarded_balance_msg, state.awardedCoins),
            stringResource(R.string.awesome) to {
                // Closing the success dialog clears the pack as well, so the method dialog does
                // not open again on the next Idle composition.
                paymentState.value = PaymentState.Idle
                selectedPack.value = null
            }
        )
        is PaymentState.Cancelled -> ResultDialog(
            stringResource(R.string.payment_cancelled_title),
            stringResource(R.string.payment_cancelled_desc),
            stringResource(R.string.back_to_options) to { paymentState.value = PaymentState.Idle }
        )
        is PaymentState.CheckoutRedirected -> ResultDialog(
            stringResource(R.string.payment_not_completed),
            stringResource(R.string.payment_not_completed_desc),
            stringResource(R.string.i_cancelled_go_back) to { paymentState.value = PaymentState.Idle },
            stringResource(R.string.reopen_payment_page) to {
                // Restoring the saved checkout puts the state back to WebViewCheckout, and the
                // early return shows the page again. With nothing saved, the state falls back to
                // Idle.
                paymentState.value = lastCheckout.value ?: PaymentState.Idle
            }
        )
        else -> {}
    }
}

/**
 * Always a dollar sign and two decimals using the US locale, so the separator is a dot on any
 * device. Example: 4.5 becomes "$4.50" and 10 becomes "$10.00".
 */
private fun price(pack: CoinPackModel) = "$" + String.format(Locale.US, "%.2f", pack.price)

/**
 * The whole rounded row is clickable. The vip flag only swaps the star for the premium icon, and
 * the description line appears only when it is not blank.
 */
@Composable
private fun PackRow(pack: CoinPackModel, vip: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CardGrey)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (vip) Icons.Default.WorkspacePremium else Icons.Default.Star,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MetallicGold
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the name column the leftover width, which keeps the price pinned to the
        // end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(pack.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (pack.description.isNotBlank()) Text(pack.description, color = Color.Gray, fontSize = 12.sp)
        }
        Text(price(pack), color = CrimsonRed, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * A full-width card-coloured button with an icon and label, used once per enabled payment method.
 */
@Composable
private fun MethodButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = CardGrey)
    ) {
        Icon(icon, contentDescription = null, tint = Color.White)
        Spacer(modifier = Modifier.width(8.dp))
        Text(label, color = Color.White)
    }
}

/**
 * Dismissing the dialog runs the confirm action, so tapping outside behaves like the main button.
 * The second, text-style button appears only when other is given.
 */
@Composable
private fun ResultDialog(title: String, text: String, confirm: Pair<String, () -> Unit>, other: Pair<String, () -> Unit>? = null) {
    AlertDialog(
        onDismissRequest = confirm.second,
        confirmButton = {
            Button(onClick = confirm.second, colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed)) { Text(confirm.first) }
        },
        dismissButton = other?.let { { TextButton(onClick = it.second) { Text(it.first) } } },
        title = { Text(title, fontWeight = FontWeight.Bold, color = Color.White) },
        text = { Text(text, color = Color.LightGray) },
        containerColor = DarkerSlate
    )
}

/** The gateway's checkout page; CheckoutWebViewClient reports the success or cancel address. */
@Composable
private fun CheckoutWebView(
    state: PaymentState.WebViewCheckout,
    onSuccess: (packId: String?, sessionId: String?, gateway: String?) -> Unit,
    onCancel: () -> Unit
) {
    // Resolved during composition because stringResource can only be called there. The client
    // receives the plain string to use as a fallback title.
    val secureCheckout = stringResource(R.string.secure_checkout)
    // True until the client reports that the page has loaded; while true, a spinner is drawn over
    // the WebView.
    val isLoading = remember { mutableStateOf(true) }
    val pageTitle = remember { mutableStateOf(secureCheckout) }
    val result = remember { mutableStateOf(CheckoutResult.NONE) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkerSlate)
            .statusBarsPadding()
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
            // Closing the page is reported as a cancel, which switches the screen to the Cancelled
            // dialog.
            IconButton(onClick = onCancel) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close), tint = Color.White)
            }
            Text(pageTitle.value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Box(modifier = Modifier.fillMaxSize()) {
            // The factory runs only when the view is created, so the URL loads once per visit to
            // this branch. Reopening a checkout builds a new WebView, because the screen left this
            // branch in the meantime.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript and DOM storage are both off by default in WebView and are
                        // turned on for the gateway page.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = CheckoutWebViewClient(isLoading, secureCheckout, pageTitle, onSuccess, onCancel, result)
                        loadUrl(state.url)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // Drawn after the AndroidView, so the spinner sits over the page until loading ends.
            if (isLoading.value) {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = CrimsonRed)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(stringResource(R.string.securing_session), color = Color.White, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Runs the Google Play purchase as a chain of callbacks. It connects, then queries the product,
 * then launches the billing flow, and finally sends the returned purchase to the view model for
 * verification. Each step starts inside the previous step's callback, so nothing after
 * startConnection runs on the calling thread.
 */
private fun startBillingConnection(
    context: Context,
    selectedPack: MutableState<CoinPackModel?>,
    paymentProcessingState: MutableState<PaymentState>,
    viewModel: SnapReelsViewModel
) {
    // Throws if no pack is selected, so callers must set selectedPack before starting a purchase.
    val pack = selectedPack.value!!
    // The Play product id comes from the pack's own settings and is separate from the pack id used
    // by the backend.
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
            // The backend check decides the outcome. On success, the award amount is read from the
            // pack that is selected when the answer arrives.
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

    // A new client is built for each purchase attempt, with the listener above receiving the
    // purchase result.
    val billingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    // The connection is asynchronous, so the spinner stays up until onBillingSetupFinished or a
    // disconnect changes the state.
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
                // A non-OK code and an empty product list both take the mismatch branch below.
                billingClient.queryProductDetailsAsync(queryParams) { queryResult, productDetailsList ->
                    if (queryResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                        // launchBillingFlow needs an Activity, and this cast fails for any context
                        // that is not itself an Activity.
                        val activity = context as? Activity
                        if (activity != null) {
                            // Only one product was queried, so the first entry is that product.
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
    // Setting Processing first hides the method dialog, because it requires Idle, and shows the
    // spinner while the session is being created.
    paymentProcessingState.value = PaymentState.Processing
    val packId = selectedPack.value!!.id
    // Suspends until the view model returns a checkout URL, or null on failure.
    val url = viewModel.createCheckoutSession(packId, "stripe")
    if (url != null) {
        val selectedPackId = selectedPack.value!!.id
        // The new state makes TopUpScreen return early and show the checkout page for this pack
        // and provider.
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
    // Processing hides the method dialog and shows the spinner during the session request, as in
    // the Stripe flow.
    paymentProcessingState.value = PaymentState.Processing
    val packId = selectedPack.value!!.id
    val url = viewModel.createCheckoutSession(packId, "paypal")
    if (url != null) {
        val selectedPackId = selectedPack.value!!.id
        // Switching to WebViewCheckout brings up the PayPal page, and its success callback later
        // reports "paypal" unless the page supplies another gateway.
        paymentProcessingState.value = PaymentState.WebViewCheckout(url, selectedPackId, "paypal")
    } else {
        paymentProcessingState.value = PaymentState.Idle
        Toast.makeText(context, "PayPal checkout failed. Please verify keys in admin.", Toast.LENGTH_LONG).show()
    }
}
