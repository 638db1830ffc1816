/*
 * Implements the profile DAO by binding SQL statements to UserProfileEntity fields for the
 * user_profiles table. Writes go through performSuspending on a writable connection inside a
 * transaction, and the one-shot read uses a read-only connection. getUserProfileFlow uses
 * createFlow, so the lookup reruns whenever user_profiles changes. Both read paths map columns to
 * the entity the same way, so a column change must be made in both readers, in the insert adapter
 * and in the entity constructor order.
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
public class UserProfileDao_Impl(
  __db: RoomDatabase,
) : UserProfileDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserProfileEntity: EntityInsertAdapter<UserProfileEntity> = object
      : EntityInsertAdapter<UserProfileEntity>() {
    // A row that conflicts on a unique or primary key is deleted and replaced by this one, so
    // inserting a profile overwrites the old row rather than failing.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `user_profiles` (`email`,`username`,`coinBalance`,`checkInStreak`,`lastCheckInDate`,`uid`,`publicId`,`photoURL`,`isVip`,`vipExpiry`,`todayAdCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    // Bind positions are 1-based and must follow the column order in the query above; swapping two
    // indices would silently store values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: UserProfileEntity) {
      statement.bindText(1, entity.email)
      statement.bindText(2, entity.username)
      statement.bindLong(3, entity.coinBalance.toLong())
      statement.bindLong(4, entity.checkInStreak.toLong())
      statement.bindText(5, entity.lastCheckInDate)
      statement.bindText(6, entity.uid)
      statement.bindText(7, entity.publicId)
      statement.bindText(8, entity.photoURL)
      // SQLite has no boolean type, so isVip is stored as 1 or 0; the readers turn any non-zero
      // value back into true.
      val _tmp: Int = if (entity.isVip) 1 else 0
      statement.bindLong(9, _tmp.toLong())
      statement.bindText(10, entity.vipExpiry)
      statement.bindLong(11, entity.todayAdCount.toLong())
    }
  }

  init {
    this.__db = __db
  }

  public override suspend fun insertUserProfile(profile: UserProfileEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUserProfileEntity.insert(_connection, profile)
  }

  public override fun getUserProfileFlow(email: String): Flow<UserProfileEntity?> {
    val _sql: String = "SELECT * FROM user_profiles WHERE email = ? LIMIT 1"
    // Listing user_profiles makes the query rerun after any write to that table, including coin
    // updates for other emails, and emit the current row or null.
    return createFlow(__db, false, arrayOf("user_profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, email)
        // Column positions are looked up by name once per run; a missing column throws here,
        // before any row is read.
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfCoinBalance: Int = getColumnIndexOrThrow(_stmt, "coinBalance")
        val _columnIndexOfCheckInStreak: Int = getColumnIndexOrThrow(_stmt, "checkInStreak")
        val _columnIndexOfLastCheckInDate: Int = getColumnIndexOrThrow(_stmt, "lastCheckInDate")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfPublicId: Int = getColumnIndexOrThrow(_stmt, "publicId")
        val _columnIndexOfPhotoURL: Int = getColumnIndexOrThrow(_stmt, "photoURL")
        val _columnIndexOfIsVip: Int = getColumnIndexOrThrow(_stmt, "isVip")
        val _columnIndexOfVipExpiry: Int = getColumnIndexOrThrow(_stmt, "vipExpiry")
        val _columnIndexOfTodayAdCount: Int = getColumnIndexOrThrow(_stmt, "todayAdCount")
        val _result: UserProfileEntity?
        if (_stmt.step()) {
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpCoinBalance: Int
          // toInt keeps only the low 32 bits, so a stored balance of 2147483648, which repeated
          // addCoins can reach through SQLite's 64-bit arithmetic, reads back as -2147483648.
          _tmpCoinBalance = _stmt.getLong(_columnIndexOfCoinBalance).toInt()
          val _tmpCheckInStreak: Int
          _tmpCheckInStreak = _stmt.getLong(_columnIndexOfCheckInStreak).toInt()
          val _tmpLastCheckInDate: String
          _tmpLastCheckInDate = _stmt.getText(_columnIndexOfLastCheckInDate)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpPublicId: String
          _tmpPublicId = _stmt.getText(_columnIndexOfPublicId)
          val _tmpPhotoURL: String
          _tmpPhotoURL = _stmt.getText(_columnIndexOfPhotoURL)
          val _tmpIsVip: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVip).toInt()
          _tmpIsVip = _tmp != 0
          val _tmpVipExpiry: String
          _tmpVipExpiry = _stmt.getText(_columnIndexOfVipExpiry)
          val _tmpTodayAdCount: Int
          _tmpTodayAdCount = _stmt.getLong(_columnIndexOfTodayAdCount).toInt()
          // Constructor arguments are positional and must keep the entity's declared field order.
          _result = UserProfileEntity(_tmpEmail,_tmpUsername,_tmpCoinBalance,_tmpCheckInStreak,_tmpLastCheckInDate,_tmpUid,_tmpPublicId,_tmpPhotoURL,_tmpIsVip,_tmpVipExpiry,_tmpTodayAdCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUserProfileDirect(email: String): UserProfileEntity? {
    val _sql: String = "SELECT * FROM user_profiles WHERE email = ? LIMIT 1"
    // Read-only and outside a transaction: this is a single snapshot lookup that suspends until
    // the query finishes and does not observe later changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, email)
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfCoinBalance: Int = getColumnIndexOrThrow(_stmt, "coinBalance")
        val _columnIndexOfCheckInStreak: Int = getColumnIndexOrThrow(_stmt, "checkInStreak")
        val _columnIndexOfLastCheckInDate: Int = getColumnIndexOrThrow(_stmt, "lastCheckInDate")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfPublicId: Int = getColumnIndexOrThrow(_stmt, "publicId")
        val _columnIndexOfPhotoURL: Int = getColumnIndexOrThrow(_stmt, "photoURL")
        val _columnIndexOfIsVip: Int = getColumnIndexOrThrow(_stmt, "isVip")
        val _columnIndexOfVipExpiry: Int = getColumnIndexOrThrow(_stmt, "vipExpiry")
        val _columnIndexOfTodayAdCount: Int = getColumnIndexOrThrow(_stmt, "todayAdCount")
        val _result: UserProfileEntity?
        if (_stmt.step()) {
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpCoinBalance: Int
          _tmpCoinBalance = _stmt.getLong(_columnIndexOfCoinBalance).toInt()
          val _tmpCheckInStreak: Int
          _tmpCheckInStreak = _stmt.getLong(_columnIndexOfCheckInStreak).toInt()
          val _tmpLastCheckInDate: String
          _tmpLastCheckInDate = _stmt.getText(_columnIndexOfLastCheckInDate)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpPublicId: String
          _tmpPublicId = _stmt.getText(_columnIndexOfPublicId)
          val _tmpPhotoURL: String
          _tmpPhotoURL = _stmt.getText(_columnIndexOfPhotoURL)
          val _tmpIsVip: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVip).toInt()
          _tmpIsVip = _tmp != 0
          val _tmpVipExpiry: String
          _tmpVipExpiry = _stmt.getText(_columnIndexOfVipExpiry)
          val _tmpTodayAdCount: Int
          _tmpTodayAdCount = _stmt.getLong(_columnIndexOfTodayAdCount).toInt()
          _result = UserProfileEntity(_tmpEmail,_tmpUsername,_tmpCoinBalance,_tmpCheckInStreak,_tmpLastCheckInDate,_tmpUid,_tmpPublicId,_tmpPhotoURL,_tmpIsVip,_tmpVipExpiry,_tmpTodayAdCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateCoinBalance(email: String, newBalance: Int): Unit {
    val _sql: String = "UPDATE user_profiles SET coinBalance = ? WHERE email = ?"
    // Writable connection in a transaction; the result of step is ignored, so an email with no row
    // updates nothing and raises no error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The new balance binds to the first placeholder and the email to the second, matching
        // their order in the SQL text.
        _stmt.bindLong(_argIndex, newBalance.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, email)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun addCoins(email: String, amount: Int): Unit {
    val _sql: String = "UPDATE user_profiles SET coinBalance = coinBalance + ? WHERE email = ?"
    // Unlike updateCoinBalance, SQLite computes the sum inside one statement, so the caller needs
    // no read-then-write of its own to add coins.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, amount.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, email)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no type converters; every column maps directly to text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
