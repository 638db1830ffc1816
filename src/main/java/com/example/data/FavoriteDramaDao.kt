/*
 * Room data access for the set of favorited drama ids. The Flow queries re-emit as the
 * favorite_dramas table changes. The suspend methods change that table.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDramaDao {
    @Query("SELECT * FROM favorite_dramas")
    fun getAllFavoritesFlow(): Flow<List<FavoriteDramaEntity>>

    /**
     * EXISTS returns 0 or 1, which Room maps to false or true for this id.
     */
    @Query("SELECT EXISTS(SELECT * FROM favorite_dramas WHERE dramaId = :dramaId)")
    fun isFavoriteFlow(dramaId: String): Flow<Boolean>

    /**
     * With REPLACE, favoriting an id that is already stored overwrites the row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavorite(favorite: FavoriteDramaEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavorites(favorites: List<FavoriteDramaEntity>)

    /**
     * Room matches the row to delete by the primary key, dramaId.
     */
    @Delete
    suspend fun deleteFavorite(favorite: FavoriteDramaEntity)

    @Query("DELETE FROM favorite_dramas")
    suspend fun clearFavorites()
}
