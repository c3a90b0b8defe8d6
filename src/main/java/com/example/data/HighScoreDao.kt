/*
 * Declares high-score storage. An insert replaces any row with the same gameId, a lookup returns
 * one game's row or null, a Flow re-emits the whole table when it changes, and clearAll empties
 * the table.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HighScoreDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHighScore(highScore: HighScoreEntity)

    @Query("SELECT * FROM high_scores")
    fun getAllHighScores(): Flow<List<HighScoreEntity>>

    @Query("SELECT * FROM high_scores WHERE gameId = :gameId LIMIT 1")
    suspend fun getHighScoreForGame(gameId: String): HighScoreEntity?

    @Query("DELETE FROM high_scores")
    suspend fun clearAll()
}
