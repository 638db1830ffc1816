/*
 * Room entity for the dramas table; each row is keyed by id, which episode rows reference through
 * dramaId, so removing a drama also deletes its episodes by cascade.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dramas")
data class Drama(
    @PrimaryKey val id: String,
    val title: String,
    val description: String,
    val coverUrl: String,
    val featuredCoverUrl: String? = null,
    val category: String, // "Romance", "Billionaire", "Revenge", "Suspense", "Fantasy"
    val genres: List<String> = emptyList(),
    val rating: Float,
    val totalEpisodes: Int,
    val releaseYear: Int,
    val isTrending: Boolean,
    val tags: List<String> = emptyList(),
    val slug: String = "",
    val views: Long = 0L,
    val likes: Long = 0L,
    val createdAtMillis: Long = 0L
)
