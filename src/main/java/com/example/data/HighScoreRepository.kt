/*
 * Wraps the DAO so that a missing score reads as 0, and uses a mutex to serialize saves so each
 * read, compare and insert acts as one step.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HighScoreRepository(private val highScoreDao: HighScoreDao) {
    val allHighScores: Flow<List<HighScoreEntity>> = highScoreDao.getAllHighScores()

    // One save at a time, so an overlapping save can't write a lower score over a higher one.
    private val saveLock = Mutex()

    suspend fun getHighScore(gameId: String): Int {
        // A game with no stored row gives 0, so its first positive score, say 5, gets saved.
        return highScoreDao.getHighScoreForGame(gameId)?.score ?: 0
    }

    suspend fun saveHighScore(gameId: String, gameName: String, score: Int) = saveLock.withLock {
        val currentHighScore = getHighScore(gameId)
        // The check is strictly greater, so a tie keeps the stored row and its timestamp.
        if (score > currentHighScore) {
            highScoreDao.insertHighScore(
                HighScoreEntity(
                    gameId,
                    gameName,
                    score,
                    System.currentTimeMillis()
                )
            )
        }
    }

    suspend fun clearAll() {
        highScoreDao.clearAll()
    }
}
