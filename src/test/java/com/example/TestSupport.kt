package com.example

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.data.AppDatabase
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new Application: drop the database and the view model factory
 * (which keeps the Application it was first made with) built for an earlier test.
 */
fun resetSingletons() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** Runs the main looper until [condition] holds, while Room works on its own threads. */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}
