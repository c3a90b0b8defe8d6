/*
 * Implements the high-score DAO by preparing SQL on a connection supplied by Room and binding
 * parameters by 1-based position. Each result row is mapped to a HighScoreEntity through column
 * indices looked up by name. Inserts and deletes run through performSuspending in write mode
 * inside a transaction, and the single lookup runs read-only. The all-scores query is wrapped in
 * createFlow on high_scores, so it re-runs and emits a new list after that table changes. Every
 * prepared statement is closed in a finally block, whether stepping succeeds or throws.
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

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LOCAL_VARIABLE_EARLY_DECLARATION",
    "REDUNDANT_PROJECTION", "RemoveRedundantBackticks")
public class HighScoreDao_Impl(
  __db: RoomDatabase,
) : HighScoreDao {
  private val __db: RoomDatabase

  /**
   * The adapter is built once per DAO and reused for every insert; its INSERT OR REPLACE
   * overwrites the row with a matching gameId.
   */
  private val __insertAdapterOfHighScoreEntity: EntityInsertAdapter<HighScoreEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfHighScoreEntity = object : EntityInsertAdapter<HighScoreEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `high_scores` (`gameId`,`gameName`,`score`,`timestamp`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HighScoreEntity) {
        // Indices follow the column order in createQuery; for example, a score of 1500 binds as
        // the long 1500 at index 3.
        statement.bindText(1, entity.gameId)
        statement.bindText(2, entity.gameName)
        statement.bindLong(3, entity.score.toLong())
        statement.bindLong(4, entity.timestamp)
      }
    }
  }

  /**
   * The arguments false and true mean a writable connection, with the insert run inside a
   * transaction.
   */
  public override suspend fun insertHighScore(highScore: HighScoreEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHighScoreEntity.insert(_connection, highScore)
  }

  public override fun getAllHighScores(): Flow<List<HighScoreEntity>> {
    val _sql: String = "SELECT * FROM high_scores"
    // The query block runs again whenever the tracker reports a change to high_scores; false means
    // it does not run in a transaction.
    return createFlow(__db, false, arrayOf("high_scores")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name once before the loop, so the column order of SELECT * does
        // not matter; a missing column throws.
        val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
        val _columnIndexOfGameName: Int = getColumnIndexOrThrow(_stmt, "gameName")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<HighScoreEntity> = mutableListOf()
        // Each step advances one row, and an empty table yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: HighScoreEntity
          val _tmpGameId: String
          _tmpGameId = _stmt.getText(_columnIndexOfGameId)
          val _tmpGameName: String
          _tmpGameName = _stmt.getText(_columnIndexOfGameName)
          val _tmpScore: Int
          // The score is read as a Long and narrowed with toInt, so values written from an Int
          // come back unchanged.
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = HighScoreEntity(_tmpGameId,_tmpGameName,_tmpScore,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getHighScoreForGame(gameId: String): HighScoreEntity? {
    val _sql: String = "SELECT * FROM high_scores WHERE gameId = ? LIMIT 1"
    // The arguments true and false mean a read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gameId)
        val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
        val _columnIndexOfGameName: Int = getColumnIndexOrThrow(_stmt, "gameName")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: HighScoreEntity?
        if (_stmt.step()) {
          val _tmpGameId: String
          _tmpGameId = _stmt.getText(_columnIndexOfGameId)
          val _tmpGameName: String
          _tmpGameName = _stmt.getText(_columnIndexOfGameName)
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _result = HighScoreEntity(_tmpGameId,_tmpGameName,_tmpScore,_tmpTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in write mode inside a transaction, like insertHighScore.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM high_scores"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A single step executes the DELETE, which returns no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * HighScoreDao uses no type converters, so this list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
