/*
 * One coin change for a user, with type and time.
 */
package com.example.data

data class CoinTransaction(
    val id: String,
    val userId: String,
    val type: String,
    val amount: Int,
    val description: String,
    val createdAt: String
)
