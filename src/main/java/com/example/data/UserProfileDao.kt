/*
 * Declares the profile queries and writes over user_profiles; both getters fall back to a fixed
 * default email when the caller passes none.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserProfileDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUserProfile(profile: UserProfileEntity)

    @Query("SELECT * FROM user_profiles WHERE email = :email LIMIT 1")
    fun getUserProfileFlow(email: String = "someone@account.example"): Flow<UserProfileEntity?>

    @Query("SELECT * FROM user_profiles WHERE email = :email LIMIT 1")
    suspend fun getUserProfileDirect(email: String = "someone@account.example"): UserProfileEntity?

    @Query("UPDATE user_profiles SET coinBalance = :newBalance WHERE email = :email")
    suspend fun updateCoinBalance(email: String, newBalance: Int)

    /**
     * The addition happens inside SQL, so no prior read is needed; a negative amount subtracts,
     * and an email with no row changes nothing.
     */
    @Query("UPDATE user_profiles SET coinBalance = coinBalance + :amount WHERE email = :email")
    suspend fun addCoins(email: String, amount: Int)
}
