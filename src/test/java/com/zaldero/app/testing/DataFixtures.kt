package com.zaldero.app.testing

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zaldero.app.TidyApplication
import com.zaldero.app.data.TidyRepository
import com.zaldero.app.domain.ClockReading
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric starts it, once its startup (which visits the main thread in debug builds) is done. */
fun initializedApp(): TidyApplication {
    val app = ApplicationProvider.getApplicationContext<TidyApplication>()
    val until = System.currentTimeMillis() + 15_000
    while (!app.initialization.isCompleted && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    runBlocking {
        withTimeout(1_000) { app.initialization.await() }
        // The DataStore is a process singleton that outlives each test's app: start from an empty one.
        app.repository.resetForDebugInstall(System.nanoTime())
    }
    return app
}

/** Adds a home (selected) with one room of the given icon; returns the room id. */
suspend fun TidyRepository.homeWithRoom(icon: String = "kitchen", home: String = "Home"): String {
    addObject(home)
    return addRoom(icon)
}

fun clockAt(epochMs: Long) = ClockReading(epochMs, epochMs, 1)

/** Runs the main looper (where viewModelScope works) until [done] holds; fails after 10 s. */
fun idleUntil(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
