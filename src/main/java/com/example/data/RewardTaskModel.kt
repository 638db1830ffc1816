/*
 * Reward task record: coin payout, link, timer seconds and repeat frequency.
 */
package com.example.data

data class RewardTaskModel(
    val id: String,
    val title: String,
    val type: String,
    val coins: Int,
    val url: String,
    val timerSeconds: Int,
    val frequency: String
)
