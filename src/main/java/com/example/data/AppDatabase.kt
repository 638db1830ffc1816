/*
 * Declares the Room database over profiles, favorites and unlocked episodes, and hands out one
 * shared instance per process through getDatabase.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        UserProfileEntity::class,
        FavoriteDramaEntity::class,
        UnlockedEpisodeEntity::class
    ],
    version = 4,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userProfileDao(): UserProfileDao
    abstract fun favoriteDramaDao(): FavoriteDramaDao
    abstract fun unlockedEpisodeDao(): UnlockedEpisodeDao

    companion object {
        /**
         * Volatile lets other threads see a stored instance before they reach the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Uses the application context so the singleton never holds an Activity; a version change
         * with no migration drops and recreates every table, losing stored data.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so two first callers share one database
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "snapreels_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
