/*
 * Defines the unlocked_episodes row, keyed solely by one composite string.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "unlocked_episodes")
data class UnlockedEpisodeEntity(
    @PrimaryKey val compositeKey: String
)
