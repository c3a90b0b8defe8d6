/*
 * Supplies the concrete Room database for the single high_scores table. Through its open delegate
 * it creates or drops that table, checks on each open that the columns SQLite reports match the
 * ones expected, and starts the invalidation tracker so that observing queries can re-run after
 * writes. The DAO is built on the first getHighScoreDao call and reused afterwards. No type
 * converters, auto-migrations or migration specs are declared, so those methods return empty
 * collections.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LOCAL_VARIABLE_EARLY_DECLARATION",
    "REDUNDANT_PROJECTION", "RemoveRedundantBackticks")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Lazy builds one DAO for this database instance on first access; the default lazy mode is
   * synchronized, so concurrent first callers get the same object.
   */
  private val _highScoreDao: Lazy<HighScoreDao> = lazy {
    HighScoreDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "af0832badf7f61806768d252f764c7fb", "d8e1b6489731be6021a1f457b950aed2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // gameId is the primary key, so an insert with REPLACE overwrites the existing row for
        // that game; every column is NOT NULL, matching the non-null properties of
        // HighScoreEntity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `high_scores` (`gameId` TEXT NOT NULL, `gameName` TEXT NOT NULL, `score` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`gameId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE at a fixed id keeps a single row in the master table holding the
        // identity hash for this schema.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'af0832badf7f61806768d252f764c7fb')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only high_scores is dropped here; with the destructive fallback set in AppDatabase, the
        // table is dropped and recreated empty instead of being migrated.
        connection.execSQL("DROP TABLE IF EXISTS `high_scores`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starting the tracker on each open lets writes to high_scores reach the flows created in
        // HighScoreDao_Impl.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsHighScores: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary key position: 1 marks gameId as the only key column,
        // and 0 on the other columns means they are not part of the key.
        _columnsHighScores.put("gameId", TableInfo.Column("gameId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHighScores.put("gameName", TableInfo.Column("gameName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHighScores.put("score", TableInfo.Column("score", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHighScores.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHighScores: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHighScores: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHighScores: TableInfo = TableInfo("high_scores", _columnsHighScores,
            _foreignKeysHighScores, _indicesHighScores)
        val _existingHighScores: TableInfo = read(connection, "high_scores")
        // Any difference, such as a missing column or a changed type, returns a failed result
        // whose message prints both descriptions side by side.
        if (!_infoHighScores.equals(_existingHighScores)) {
          return RoomOpenDelegate.ValidationResult(false,
              "high_scores(com.example.data.HighScoreEntity).\n Expected:\n" + _infoHighScores +
              "\n Found:\n" + _existingHighScores)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow or view tables, so only high_scores is observed.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables,
        "high_scores")
  }

  public override fun clearAllTables() {
    // false is passed because high_scores has no foreign keys.
    super.performClear(false, "high_scores")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(HighScoreDao::class, HighScoreDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same DAO held by the lazy field.
   */
  public override fun getHighScoreDao(): HighScoreDao = _highScoreDao.value
}
