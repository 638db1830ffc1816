/*
 * Implements the favourite-drama DAO on Room's connection API for the single-column
 * favorite_dramas table. Each write runs through performSuspending with a writable transaction. It
 * uses insert and delete adapters that bind dramaId as parameter 1. Reads return flows from
 * createFlow that run their query again whenever favorite_dramas changes, so the inserts and
 * deletes here push fresh values to observers. Each query prepares its own statement and closes it
 * in a finally block, so a failing step still releases the statement.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("DEPRECATION", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
public class FavoriteDramaDao_Impl(
  __db: RoomDatabase,
) : FavoriteDramaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFavoriteDramaEntity: EntityInsertAdapter<FavoriteDramaEntity> =
      object : EntityInsertAdapter<FavoriteDramaEntity>() {
    // OR REPLACE overwrites an existing row with the same id instead of failing, so favouriting a
    // drama twice leaves one row.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `favorite_dramas` (`dramaId`) VALUES (?)"

    protected override fun bind(statement: SQLiteStatement, entity: FavoriteDramaEntity) {
      // Index 1 is the single ? placeholder in the query above.
      statement.bindText(1, entity.dramaId)
    }
  }

  private val __deleteAdapterOfFavoriteDramaEntity: EntityDeleteOrUpdateAdapter<FavoriteDramaEntity>
    = object : EntityDeleteOrUpdateAdapter<FavoriteDramaEntity>() {
    // Deletes by primary key alone; a key with no row deletes nothing.
    protected override fun createQuery(): String = "DELETE FROM `favorite_dramas` WHERE `dramaId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: FavoriteDramaEntity) {
      statement.bindText(1, entity.dramaId)
    }
  }
  init {
    this.__db = __db
  }

  /**
   * Suspends until the write finishes; false asks for a writable connection and true wraps the
   * insert in a transaction.
   */
  public override suspend fun insertFavorite(favorite: FavoriteDramaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteDramaEntity.insert(_connection, favorite)
  }

  /**
   * All rows go in one writable transaction.
   */
  public override suspend fun insertFavorites(favorites: List<FavoriteDramaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteDramaEntity.insert(_connection, favorites)
  }

  /**
   * handle runs the adapter's DELETE with the entity's dramaId; only the id matters, not any other
   * field.
   */
  public override suspend fun deleteFavorite(favorite: FavoriteDramaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfFavoriteDramaEntity.handle(_connection, favorite)
  }

  public override fun getAllFavoritesFlow(): Flow<List<FavoriteDramaEntity>> {
    val _sql: String = "SELECT * FROM favorite_dramas"
    // The table array names what this flow watches: any write to favorite_dramas makes it run the
    // block again and emit a new list.
    return createFlow(__db, false, arrayOf("favorite_dramas")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Resolved by name once before the loop; a result set without a dramaId column throws here
        // instead of reading the wrong column.
        val _columnIndexOfDramaId: Int = getColumnIndexOrThrow(_stmt, "dramaId")
        val _result: MutableList<FavoriteDramaEntity> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, so an empty table
        // yields an empty list.
        while (_stmt.step()) {
          val _item: FavoriteDramaEntity
          val _tmpDramaId: String
          _tmpDramaId = _stmt.getText(_columnIndexOfDramaId)
          _item = FavoriteDramaEntity(_tmpDramaId)
          _result.add(_item)
        }
        // The last expression is the block's value and becomes the emitted list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun isFavoriteFlow(dramaId: String): Flow<Boolean> {
    // EXISTS always returns exactly one row holding 1 or 0, whether or not the id is stored.
    val _sql: String = "SELECT EXISTS(SELECT * FROM favorite_dramas WHERE dramaId = ?)"
    return createFlow(__db, false, arrayOf("favorite_dramas")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, dramaId)
        val _result: Boolean
        // The else branch covers a query that yields no row at all; with EXISTS the single value
        // decides the answer.
        if (_stmt.step()) {
          val _tmp: Int
          // For example, a stored id reads 1, and 1 != 0 gives true; a missing id reads 0 and
          // gives false.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row, since there is no WHERE clause; both flows above then emit their empty or
   * false values.
   */
  public override suspend fun clearFavorites(): Unit {
    val _sql: String = "DELETE FROM favorite_dramas"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step executes the DELETE; its return value is ignored because a delete produces
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because the only column is a plain String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
