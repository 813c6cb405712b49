/*
 * Tests pure domain rules with no repository: premium limits, the next reminder time, challenge
 * checks per period, the session timer, due days and cleaning status, and the task JSON used in
 * backups. Each test calls the domain functions directly and compares exact numbers or enum
 * values. Through the task helper, tasks differ only in id, minutes, frequency and repeat unit.
 */
package com.zaldero.app.domain

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.data.taskFromJson
import com.zaldero.app.data.toJson
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DomainRulesTest {
    /**
     * Builds a task in room "kitchen-1" that by default takes 10 minutes and repeats every 1 day;
     * the other positional values stay fixed.
     */
    private fun task(id: String = "t1", minutes: Int = 10, frequency: Int = 1, unit: String = "days") =
        Task(id, "kitchen-1", "Wipe $id", minutes, 2, frequency, repeatUnit = unit)

    @Test
    fun premiumLimits() {
        val free = PremiumAccess(active = false, restrictionsEnabled = true)
        // For a free user, 29 tasks may grow and 30 may not; 20 + 10 passes and 25 + 6 fails,
        // which fits a total of 30.
        assertTrue(free.canAddTasks(29) && free.canAddTasks(20, 10))
        assertFalse(free.canAddTasks(30) || free.canAddTasks(25, 6))
        // Adding zero tasks is allowed even above the limit, and 1 + Int.MAX_VALUE is refused
        // rather than wrapping to a small number.
        assertTrue(free.canAddTasks(45, 0))
        assertFalse(free.canAddTasks(1, Int.MAX_VALUE))
        assertThrows(IllegalArgumentException::class.java) { free.canAddTasks(-1) }
        // A free user may create an object only when there are none yet, and may never start a
        // vacation.
        assertTrue(free.canCreateObject(0) && !free.canCreateObject(1) && !free.canStartVacation())
        // Either active premium or disabled restrictions lifts every limit, even at Int.MAX_VALUE.
        listOf(PremiumAccess(active = true), PremiumAccess(active = false, restrictionsEnabled = false)).forEach {
            assertTrue(it.canAddTasks(Int.MAX_VALUE, Int.MAX_VALUE) && it.canCreateObject(5) && it.canStartVacation())
        }
    }

    @Test
    fun nextReminderTodayOrTomorrow() {
        val now = ZonedDateTime.of(2025, 1, 31, 18, 30, 0, 0, ZoneId.of("Europe/Berlin"))
        assertEquals(now.withHour(20).withMinute(0), nextReminderAt(20, 0, now))
        // A reminder at exactly the current 18:30 counts as past, so it moves to the next day,
        // across the month end to 1 February.
        assertEquals(ZonedDateTime.of(2025, 2, 1, 18, 30, 0, 0, now.zone), nextReminderAt(18, 30, now))
        assertEquals(ZonedDateTime.of(2025, 2, 1, 7, 15, 0, 0, now.zone), nextReminderAt(7, 15, now))
    }

    @Test
    fun challengeChecksPerPeriod() {
        val quick = cleaningChallenges.first { it.id == "quick" }
        val winter = cleaningChallenges.first { it.id == "winter" }
        val day = LocalDate.of(2024, 12, 20)
        // Checks are kept per home, per challenge and per period, and are built up by feeding each
        // result into the next call.
        var checks = updateChallengeCheck(emptySet(), "home-1", quick, day, "home:vacuum", true)
        checks = updateChallengeCheck(checks, "home-1", winter, day, "kitchen:oven", true)
        assertEquals(setOf("home:vacuum"), challengeCheckedItems(checks, "home-1", quick, day))
        // One day later quick shows no checks, and another home sees none of home-1's.
        assertEquals(emptySet<String>(), challengeCheckedItems(checks, "home-1", quick, day.plusDays(1)))
        assertEquals(emptySet<String>(), challengeCheckedItems(checks, "home-2", quick, day))
        // The winter check made on 2024-12-20 is still seen on 2025-02-28, which has 1 day left,
        // and is gone by 2025-12-01.
        assertEquals(setOf("kitchen:oven"), challengeCheckedItems(checks, "home-1", winter, LocalDate.of(2025, 2, 28)))
        assertEquals(1, challengeDaysLeft(winter, LocalDate.of(2025, 2, 28)))
        assertEquals(emptySet<String>(), challengeCheckedItems(checks, "home-1", winter, LocalDate.of(2025, 12, 1)))
        // Unchecking the winter item later in the same period removes it, which leaves an empty
        // set.
        val later = updateChallengeCheck(checks, "home-1", winter, day.plusDays(15), "kitchen:oven", false)
        assertEquals(emptySet<String>(), later)
        // An item that is not part of quick is rejected.
        assertThrows(IllegalArgumentException::class.java) { updateChallengeCheck(checks, "home-1", quick, day, "kitchen:oven", true) }
    }

    @Test
    fun sessionTimer() {
        val session = Session(listOf(task("a"), task("b", minutes = 5)))
        // The task takes 10 minutes (600,000 ms). When the third reading value matches, both the
        // first and second values move by 60,000 ms, which gives 540,000. When the third value
        // differs, the expected 480,000 follows the first value's gap of 120,000 ms.
        val running = session.start(ClockReading(1_000_000, 5_000, 1))
        assertEquals(540_000L, running.remaining(ClockReading(1_060_000, 65_000, 1)))
        assertEquals(480_000L, running.remaining(ClockReading(1_120_000, 100, 2)))
        val paused = running.pause(ClockReading(1_060_000, 65_000, 1))
        // A paused session keeps 540,000 ms under any later reading and reports 60,000 ms worked.
        assertEquals(540_000L to 60_000L, paused.remaining(ClockReading(9_000_000, 0, 3)) to paused.workedMs)
        val resumed = paused.start(ClockReading(2_000_000, 200_000, 1))
        // After the resume, 600,000 ms pass against 540,000 left, so the remaining time stops at 0
        // and does not go negative.
        assertEquals(0L, resumed.remaining(ClockReading(3_000_000, 800_000, 1)))
        // Starting again at that reading gives remainingMs 600,000, the task's full ten minutes.
        assertEquals(600_000L, resumed.start(ClockReading(3_000_000, 800_000, 1)).remainingMs)
        val next = resumed.advance(completed = true)
        // Completing the first task moves to "b", counts one finished task and loads b's 5 minutes
        // as 300,000 ms.
        assertEquals(Triple("b", 1, 300_000L), Triple(next.current?.id, next.finished, next.remainingMs))
        val done = next.advance(completed = false)
        assertEquals(null to 1, done.current to done.finished)
        // A session with no current task stays as it is under both advance and start.
        assertEquals(listOf(done, done), listOf(done.advance(completed = true), done.start(ClockReading(0, 0, 1))))
    }

    @Test
    fun dueDaysAndCondition() {
        // One month after 2024-01-31 falls on 29 February, the last day of that leap-year month.
        assertEquals(LocalDate.of(2024, 2, 29).toEpochDay(), nextDueDay(task(unit = "months"), LocalDate.of(2024, 1, 31).toEpochDay()))
        // From day 100, 24 hours gives day 101 and 25 hours gives day 102, which fits rounding
        // hours up to whole days.
        assertEquals(102L to 101L, nextDueDay(task(frequency = 25, unit = "hours"), 100) to nextDueDay(task(frequency = 24, unit = "hours"), 100))
        assertThrows(IllegalArgumentException::class.java) { nextDueDay(task(unit = "once"), 100) }
        val weekly = task(unit = "weeks")
        // A single win for t1 whose time is the start of epoch day 100 in UTC (100 × 86,400,000
        // ms).
        val done = listOf(Win("t1", "Wipe", "kitchen-1", 10, 100 * 86_400_000L, 100))
        val statuses = listOf(100L, 104L, 105L, 107L, 109L).map { cleaningCondition(weekly, done, it).status }
        // For a weekly task done on day 100, days 100 and 104 can wait, 105 is soon, 107 (100 + 7)
        // is due and 109 is overdue.
        assertEquals(listOf(CleaningStatus.CAN_WAIT, CleaningStatus.CAN_WAIT, CleaningStatus.SOON, CleaningStatus.DUE, CleaningStatus.OVERDUE), statuses)
        // Day 109 is 2 days past the due day 107.
        assertEquals(2L, cleaningCondition(weekly, done, 109).overdueDays)
        assertEquals(CleaningStatus.NEW, cleaningCondition(weekly, emptyList(), 100).status)
        // An override day of 103 makes the task due on that day, ahead of its weekly schedule.
        assertEquals(CleaningStatus.DUE, cleaningCondition(weekly.copy(dueOverrideDay = 103), done, 103).status)
        // A once task with override day 90 and a win on day 100 is expected to have no due day on
        // day 120.
        assertNull(cleaningCondition(task(unit = "once").copy(dueOverrideDay = 90), done, 120).dueDay)
        val hourly = task(frequency = 8, unit = "hours")
        val at = done.single().at
        // Every 8 hours, measured from the win in ms: after 3 h it can wait, after 7 h it is soon,
        // and after 9 h it is overdue.
        val hourlyStatuses = listOf(3L, 7L, 9L).map { cleaningCondition(hourly, done, 100, at + it * 3_600_000L).status }
        assertEquals(listOf(CleaningStatus.CAN_WAIT, CleaningStatus.SOON, CleaningStatus.OVERDUE), hourlyStatuses)
    }

    @Test
    fun taskBackupJsonRoundTrips() {
        // Every field is set, including notes with escaped quotes, so the round trip covers each
        // JSON key.
        val full = Task("t2", "bath-1", "Scrub tiles", 30, 3, 2, true, "t1", 3, 20_000, "weeks", 40, 1_700_000_000_000, 20_010, "Use the \"soft\" brush")
        val plain = task()
        assertEquals(listOf(full, plain), listOf(full, plain).map { taskFromJson(JSONObject(it.toJson().toString())) })
        // JSON without notes, afterTaskId and custom must still read back, with custom taken from
        // the argument.
        val old = JSONObject(plain.toJson().toString()).apply { remove("notes"); remove("afterTaskId"); remove("custom") }
        assertEquals(plain.copy(custom = true), taskFromJson(old, custom = true))
    }
}
