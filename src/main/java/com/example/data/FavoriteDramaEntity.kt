/*
 * A single dramaId primary key means each drama appears at most once.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_dramas")
data class FavoriteDramaEntity(
    @PrimaryKey val dramaId: String
)
