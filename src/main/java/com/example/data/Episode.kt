/*
 * Room entity for one episode row. Its dramaId must match an existing Drama id because of the
 * foreign key. When that drama is deleted, its episodes go with it. The index on dramaId supports
 * per-drama lookups.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "episodes",
    foreignKeys = [
        ForeignKey(
            entity = Drama::class,
            parentColumns = ["id"],
            childColumns = ["dramaId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["dramaId"])]
)
/**
 * With the default durationSec of 120, getFormattedDuration yields "2:00".
 */
data class Episode(
    @PrimaryKey val id: String,
    val dramaId: String,
    val title: String,
    val episodeNumber: Int,
    val videoUrl: String,
    val isPremium: Boolean = false,
    val coinCost: Int = 0,
    val durationSec: Int = 120
) {
    // Minutes and zero-padded seconds, e.g. 2:05
    fun getFormattedDuration(): String = "%d:%02d".format(durationSec / 60, durationSec % 60)
}
