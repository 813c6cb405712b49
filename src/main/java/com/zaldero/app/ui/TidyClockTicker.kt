package com.zaldero.app.ui

import androidx.compose.runtime.MutableLongState
import java.time.LocalDate
import kotlinx.coroutines.delay

// Refreshes the current epoch day and minute counter every 30 seconds, forever.
internal suspend fun tickClock(today: MutableLongState, minuteTick: MutableLongState) {
    while (true) {
        today.longValue = LocalDate.now().toEpochDay()
        minuteTick.longValue = System.currentTimeMillis() / 60_000L
        // Half-minute polling keeps minuteTick at most about 30 seconds behind the clock.
        delay(30_000)
    }
}
