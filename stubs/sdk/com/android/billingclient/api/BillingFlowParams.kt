// Stand-in for Google Play Billing's purchase flow parameters.
package com.android.billingclient.api

/**
 * No checks here; Google Play Billing's build() throws when product details, or a subscription's
 * offer token, are unset.
 */
class BillingFlowParams private constructor(internal val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(
        internal val productDetails: ProductDetails?,
        internal val offerToken: String?,
    ) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null

            fun setProductDetails(productDetails: ProductDetails): Builder = apply { this.productDetails = productDetails }

            fun setOfferToken(offerToken: String): Builder = apply { this.offerToken = offerToken }

            fun build(): ProductDetailsParams = ProductDetailsParams(productDetails, offerToken)
        }

        companion object {
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList = emptyList<ProductDetailsParams>()

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>): Builder =
            apply { productDetailsParamsList = list }

        fun build(): BillingFlowParams = BillingFlowParams(productDetailsParamsList)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
