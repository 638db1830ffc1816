/*
 * Declares unlock storage: insert a record, check one by composite key, observe all records.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

interface UnlockedEpisodeDao {
    suspend fun insertUnlock(unlocked: UnlockedEpisodeEntity)

    suspend fun isUnlockedDirect(compositeKey: String): Boolean

    fun getAllUnlockedFlow(): Flow<List<UnlockedEpisodeEntity>>
}
