/*
 * Holds a user's profile as an immutable record, and every field has a default, so it can be built
 * with no arguments.
 */
package com.example.data

data class UserProfileEntity(
    val email: String = "user@demo.com",
    val username: String = "Demo User",
    val coinBalance: Int = 150,
    val checkInStreak: Int = 0,
    val lastCheckInDate: String = "",
    val uid: String = "",
    val publicId: String = "",
    val photoURL: String = "",
    val isVip: Boolean = false,
    val vipExpiry: String = "",
    val todayAdCount: Int = 0
)
