/*
 * Implements AppDatabase for Room: three DAOs built lazily, an open delegate that creates, drops
 * and checks the tables, and the hooks Room asks for tracking, clearing, converters and
 * migrations. On open, Room uses the delegate's version and identity hash to choose between
 * creating tables, migrating or validating. Validation compares each declared table layout with
 * what the file holds. The same three table names recur in creation, dropping, tracking and
 * clearing, so a new table must appear in each.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on the first call to its getter and then reused; Kotlin's default lazy is
   * synchronized, so concurrent first calls still get one instance.
   */
  private val _userProfileDao: Lazy<UserProfileDao> = lazy {
    UserProfileDao_Impl(this)
  }

  private val _favoriteDramaDao: Lazy<FavoriteDramaDao> = lazy {
    FavoriteDramaDao_Impl(this)
  }

  private val _unlockedEpisodeDao: Lazy<UnlockedEpisodeDao> = lazy {
    UnlockedEpisodeDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument must equal the @Database version 4, and the second is the identity hash
    // that createAllTables stores; a file whose stored hash differs is treated by Room as a
    // changed schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "b219954fe7ada1feba129cf8feaa7847", "b61b07e69362823ef01b7bd4a0d6959f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL and email alone is the key, so a second insert with an existing
        // email depends on the DAO's conflict handling.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_profiles` (`email` TEXT NOT NULL, `username` TEXT NOT NULL, `coinBalance` INTEGER NOT NULL, `checkInStreak` INTEGER NOT NULL, `lastCheckInDate` TEXT NOT NULL, `uid` TEXT NOT NULL, `publicId` TEXT NOT NULL, `photoURL` TEXT NOT NULL, `isVip` INTEGER NOT NULL, `vipExpiry` TEXT NOT NULL, `todayAdCount` INTEGER NOT NULL, PRIMARY KEY(`email`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_dramas` (`dramaId` TEXT NOT NULL, PRIMARY KEY(`dramaId`))")
        // Favorites and unlocks each hold one text key and nothing else, so a row's presence is
        // the whole record and re-adding a key cannot create a duplicate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `unlocked_episodes` (`compositeKey` TEXT NOT NULL, PRIMARY KEY(`compositeKey`))")
        // Room's bookkeeping table; the single row written next holds the identity hash that later
        // opens compare against.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b219954fe7ada1feba129cf8feaa7847')")
      }

      // Drops only the three entity tables and keeps room_master_table; Room pairs this with
      // createAllTables when it falls back to destructive migration.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `user_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_dramas`")
        connection.execSQL("DROP TABLE IF EXISTS `unlocked_episodes`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on every open so observers of the three tables hear about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any full-text-search sync triggers before migration steps run; none of these
      // tables is an FTS table.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected layout of each table, reads the actual one from the connection, and
      // returns failure at the first table that differs, with both layouts in the message; only
      // when all three match does it return true.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUserProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, not-null, primary-key position, default and origin: email
        // has position 1 as the only key column, every other column 0.
        _columnsUserProfile.put("email", TableInfo.Column("email", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("username", TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("coinBalance", TableInfo.Column("coinBalance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("checkInStreak", TableInfo.Column("checkInStreak", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("lastCheckInDate", TableInfo.Column("lastCheckInDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("uid", TableInfo.Column("uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("publicId", TableInfo.Column("publicId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("photoURL", TableInfo.Column("photoURL", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("isVip", TableInfo.Column("isVip", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("vipExpiry", TableInfo.Column("vipExpiry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("todayAdCount", TableInfo.Column("todayAdCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys or indices are expected, so an index present in the file makes the
        // comparison fail.
        val _foreignKeysUserProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserProfile: TableInfo = TableInfo("user_profiles", _columnsUserProfile, _foreignKeysUserProfile, _indicesUserProfile)
        val _existingUserProfile: TableInfo = TableInfo.Companion.read(connection, "user_profiles")
        // TableInfo equality covers columns, foreign keys and indices, so a changed type,
        // nullability or key position in any column produces the Expected/Found message.
        if (!_infoUserProfile.equals(_existingUserProfile)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_profiles(com.example.data.UserProfileEntity).
              | Expected:
              |""".trimMargin() + _infoUserProfile + """
              |
              | Found:
              |""".trimMargin() + _existingUserProfile)
        }
        val _columnsFavoriteDramas: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoriteDramas.put("dramaId", TableInfo.Column("dramaId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoriteDramas: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteDramas: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavoriteDramas: TableInfo = TableInfo("favorite_dramas", _columnsFavoriteDramas, _foreignKeysFavoriteDramas, _indicesFavoriteDramas)
        val _existingFavoriteDramas: TableInfo = TableInfo.Companion.read(connection, "favorite_dramas")
        if (!_infoFavoriteDramas.equals(_existingFavoriteDramas)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorite_dramas(com.example.data.FavoriteDramaEntity).
              | Expected:
              |""".trimMargin() + _infoFavoriteDramas + """
              |
              | Found:
              |""".trimMargin() + _existingFavoriteDramas)
        }
        val _columnsUnlockedEpisodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUnlockedEpisodes.put("compositeKey", TableInfo.Column("compositeKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUnlockedEpisodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUnlockedEpisodes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUnlockedEpisodes: TableInfo = TableInfo("unlocked_episodes", _columnsUnlockedEpisodes, _foreignKeysUnlockedEpisodes, _indicesUnlockedEpisodes)
        val _existingUnlockedEpisodes: TableInfo = TableInfo.Companion.read(connection, "unlocked_episodes")
        if (!_infoUnlockedEpisodes.equals(_existingUnlockedEpisodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |unlocked_episodes(com.example.data.UnlockedEpisodeEntity).
              | Expected:
              |""".trimMargin() + _infoUnlockedEpisodes + """
              |
              | Found:
              |""".trimMargin() + _existingUnlockedEpisodes)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * With no shadow or view tables, tracking covers just the three named tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_profiles", "favorite_dramas", "unlocked_episodes")
  }

  /**
   * Deletes all rows but keeps the tables; the false flag agrees with the empty foreign-key sets
   * checked during validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "user_profiles", "favorite_dramas", "unlocked_episodes")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation requests, so Room can
   * check they were supplied at build time.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserProfileDao::class, UserProfileDao_Impl.Companion.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDramaDao::class, FavoriteDramaDao_Impl.Companion.getRequiredConverters())
    _typeConvertersMap.put(UnlockedEpisodeDao::class, UnlockedEpisodeDao_Impl.Companion.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist, so an older file reaches the current version only through the
   * builder's destructive fallback.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Repeated calls share the one lazily created DAO per database.
   */
  public override fun userProfileDao(): UserProfileDao = _userProfileDao.value

  public override fun favoriteDramaDao(): FavoriteDramaDao = _favoriteDramaDao.value

  public override fun unlockedEpisodeDao(): UnlockedEpisodeDao = _unlockedEpisodeDao.value
}
