/*
 * A row of high_scores keyed by gameId; timestamp defaults to creation time in epoch milliseconds.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "high_scores")
data class HighScoreEntity(
    @PrimaryKey val gameId: String,
    val gameName: String,
    val score: Int,
    val timestamp: Long = System.currentTimeMillis()
)
