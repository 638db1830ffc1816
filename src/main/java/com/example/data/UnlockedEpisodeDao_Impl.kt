/*
 * Stores and reads unlocked-episode keys in the unlocked_episodes table through Room's database
 * helpers. insertUnlock writes one key on a writable connection inside a transaction.
 * getAllUnlockedFlow exposes the whole table as a Flow that re-queries whenever the table changes.
 * isUnlockedDirect answers one membership check on a read-only connection. Each statement is
 * prepared per call and closed in a finally block, so a failed step or column lookup still
 * releases it.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("DEPRECATION", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
public class UnlockedEpisodeDao_Impl(
  __db: RoomDatabase,
) : UnlockedEpisodeDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUnlockedEpisodeEntity: EntityInsertAdapter<UnlockedEpisodeEntity>
    = object : EntityInsertAdapter<UnlockedEpisodeEntity>() {
    // OR REPLACE makes inserting an already unlocked key harmless: the old row is removed and an
    // identical one is written, so no constraint error reaches the caller.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `unlocked_episodes` (`compositeKey`) VALUES (?)"

    protected override fun bind(statement: SQLiteStatement, entity: UnlockedEpisodeEntity) {
      statement.bindText(1, entity.compositeKey)
    }
  }
  init {
    this.__db = __db
  }

  public override suspend fun insertUnlock(unlocked: UnlockedEpisodeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUnlockedEpisodeEntity.insert(_connection, unlocked)
  }

  public override fun getAllUnlockedFlow(): Flow<List<UnlockedEpisodeEntity>> {
    val _sql: String = "SELECT * FROM unlocked_episodes"
    // The table name array tells Room which table's changes should make this block run again and
    // emit a fresh list; an empty table emits an empty list.
    return createFlow(__db, false, arrayOf("unlocked_episodes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCompositeKey: Int = getColumnIndexOrThrow(_stmt, "compositeKey")
        val _result: MutableList<UnlockedEpisodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UnlockedEpisodeEntity
          val _tmpCompositeKey: String
          _tmpCompositeKey = _stmt.getText(_columnIndexOfCompositeKey)
          _item = UnlockedEpisodeEntity(_tmpCompositeKey)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isUnlockedDirect(compositeKey: String): Boolean {
    // EXISTS always yields exactly one row holding 0 or 1, so step() normally succeeds and the
    // else branch is only a fallback.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM unlocked_episodes WHERE compositeKey = ? LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, compositeKey)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
