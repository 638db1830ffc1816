/*
 * A purchasable coin pack with price and optional store product ids.
 */
package com.example.data

data class CoinPackModel(
    val id: String,
    val name: String,
    val description: String,
    val amount: Int,
    val price: Double,
    val type: String,
    val googleProductId: String = "",
    val appleProductId: String = ""
)
