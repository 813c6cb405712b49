package com.zaldero.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.testing.FreshApp
import com.zaldero.app.testing.finishIntro
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@RunWith(AndroidJUnit4::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w411dp-h891dp")
class ScheduleScreenTest {
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(composeRule)

    private val model get() = composeRule.activity.model
    private val today = LocalDate.now()

    private fun text(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)

    private fun shown(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(10_000) { condition() }

    private fun full(date: LocalDate) = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
        .withLocale(composeRule.activity.resources.configuration.locales[0]))

    private fun tap(matcher: SemanticsMatcher) {
        composeRule.onAllNodes(matcher and hasClickAction()).onLast().performClick()
        composeRule.waitForIdle()
    }

    /** Finishes the intro (tasks "counter" and "dishes" every day, "stove" every 3 days) and opens Schedule. */
    private fun openSchedule() {
        composeRule.finishIntro()
        tap(hasText(text(R.string.label_schedule)))
        runCatching { waitFor { shown(full(today)) && shown("stove") } }.onFailure { println(full(today)); composeRule.onAllNodes(androidx.compose.ui.test.isRoot()).onFirst().printToString(100).let { java.io.File("/tmp/flow-tests-tree.txt").writeText(full(today) + "\n" + it) }; throw it }
    }

    @Test
    fun weekPagerAndChosenDays() {
        openSchedule()
        composeRule.onNode(hasContentDescription(full(today)) and hasStateDescription(text(R.string.label_today))).assertExists()
        listOf("counter", "dishes").forEach { assertTrue(shown(it)) }
        assertFalse(shown(text(R.string.schedule_forecast)))

        composeRule.onNode(SemanticsMatcher("week pager") { node -> node.config.getOrNull(SemanticsActions.CustomActions).orEmpty().any { it.label == text(R.string.schedule_next_week) } }).performTouchInput { swipeLeft() }
        waitFor { shown(full(today.plusDays(7))) }
        assertTrue(shown(text(R.string.schedule_forecast)) && shown("counter") && !shown("stove"))
        val monday = today.plusDays(7 - today.dayOfWeek.ordinal.toLong())
        val stoveDay = (0L..6L).map { monday.plusDays(it) }.first { (it.toEpochDay() - today.toEpochDay()) % 3 == 0L }
        tap(hasContentDescription(full(stoveDay)))
        waitFor { shown(full(stoveDay)) && shown("stove") && shown("counter") }

        tap(hasText(full(stoveDay)))
        java.io.File("/tmp/flow-tests-tree.txt").writeText(composeRule.onAllNodes(isDialog()).onFirst().printToString(100))
    }
}
