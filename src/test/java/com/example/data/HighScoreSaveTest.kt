/*
 * Checks GameViewModel.saveHighScore against the Room database. A stored score reads back through
 * the highScores flow, an equal or lower one leaves it unchanged, and rapid saves keep the
 * largest. Saves run as children of viewModelScope, so the tests wait on the scope job's child
 * count to know a save has finished before they read stored data.
 */
package com.example.data

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.idleUntil
import com.example.resetSingletons
import com.example.viewmodel.GameViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HighScoreSaveTest {
    @Before fun freshDatabase() = resetSingletons()

    @Test fun savedScoreComesBackAndOnlyAHigherOneReplacesIt() {
        val vm = GameViewModel(ApplicationProvider.getApplicationContext())
        // Starts a collector so highScores keeps sharing updates; it and the sharing job are the
        // two children left once a save ends.
        vm.highScores.launchIn(vm.viewModelScope)
        val saves = vm.viewModelScope.coroutineContext.job
        fun save(score: Int) {
            vm.saveHighScore("snake", "Snake", score)
            idleUntil { saves.children.count() == 2 } // the collector and the flow's sharing job
        }
        save(12)
        idleUntil { vm.highScores.value.isNotEmpty() }
        val first = vm.highScores.value.single()
        // The timestamp is taken from the stored row because the test cannot know it in advance.
        assertEquals(HighScoreEntity("snake", "Snake", 12, first.timestamp), first)
        save(12)
        save(5)
        assertEquals(listOf(first), vm.highScores.value)
        save(20)
        idleUntil { vm.highScores.value.single().score == 20 }
    }

    @Test fun savesFiredBackToBackKeepTheHighest() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = GameViewModel(app)
        val saves = vm.viewModelScope.coroutineContext.job
        val others = saves.children.count()
        (1..30).forEach { vm.saveHighScore("snake", "Snake", it) } // as a climbing score does
        // A return to the count taken before the loop means all 30 saves have finished, in
        // whatever order they ran.
        idleUntil { saves.children.count() == others }
        val stored = HighScoreRepository(AppDatabase.getDatabase(app).getHighScoreDao())
        // Reads through a new repository built straight on the database, bypassing the view
        // model's flow.
        assertEquals(30, runBlocking { stored.getHighScore("snake") })
    }
}
