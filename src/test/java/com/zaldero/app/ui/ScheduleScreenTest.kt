/*
 * Tests the Schedule screen after finishIntro has created the tasks "counter", "dishes" and
 * "stove". All expected dates come from today and are formatted in the FULL localized style of the
 * activity's first locale. They are matched against node text and content descriptions. The first
 * test swipes the week pager, picks a day that has the stove task and uses the date picker to
 * reach yesterday. The others check sorting, completing a task and the search dialog.
 * INSTRUMENTATION_TEST looper mode runs the test body off the main looper, so UI work goes through
 * the rule's idle waits.
 */
package com.zaldero.app.ui

import androidx.compose.ui.semantics.SemanticsActions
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
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.testing.FreshApp
import com.zaldero.app.testing.finishIntro
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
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
    /**
     * Fixed when the test instance is created; every expected date in these tests is derived from
     * it.
     */
    private val today = LocalDate.now()

    private fun text(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)

    private fun shown(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(30_000) { condition() }

    /**
     * Formats a date in FULL style using the first locale of the activity's configuration, so
     * expected labels follow the app's language.
     */
    private fun full(date: LocalDate) = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
        .withLocale(composeRule.activity.resources.configuration.locales[0]))

    private fun tap(matcher: SemanticsMatcher) {
        // No waiting first: the click fails at once if nothing matches. onLast picks the last
        // clickable match, such as a dialog's copy over the screen behind it.
        composeRule.onAllNodes(matcher and hasClickAction()).onLast().performClick()
        composeRule.waitForIdle()
    }

    /**
     * Restricts a matcher to nodes inside a dialog window.
     */
    private fun inDialog(matcher: SemanticsMatcher) = matcher and hasAnyAncestor(isDialog())

    /**
     * Top edge of the single node with this title, in root coordinates; used to compare list
     * order. It fails if the title appears more than once.
     */
    private fun top(title: String) = composeRule.onNode(hasText(title)).fetchSemanticsNode().boundsInRoot.top

    /** Finishes the intro (tasks "counter" and "dishes" every day, "stove" every 3 days) and opens Schedule. */
    private fun openSchedule() {
        composeRule.finishIntro()
        tap(hasText(text(R.string.label_schedule)))
        waitFor { shown(full(today)) && shown("stove") }
    }

    @Test
    fun weekPagerAndChosenDays() {
        openSchedule()
        composeRule.onNode(hasContentDescription(full(today)) and hasStateDescription(text(R.string.label_today))).assertExists()
        // Three tasks are due on the first day, so "stove", which repeats every three days, is due
        // today.
        assertTrue(shown("counter") && shown("dishes") && shown(text(R.string.schedule_count, 3)))
        assertFalse(shown(text(R.string.schedule_forecast)))

        // The pager has no text to match, so it is found by its custom accessibility action
        // labelled with the next-week string.
        val pager = SemanticsMatcher("week pager") { node ->
            node.config.getOrNull(SemanticsActions.CustomActions).orEmpty().any { it.label == text(R.string.schedule_next_week) }
        }
        composeRule.onNode(pager).performTouchInput { swipeLeft() }
        waitFor { shown(full(today.plusDays(7))) }
        // Today plus 7 is 7 % 3 = 1 days off the stove cycle, so "stove" is absent while
        // "counter", which is due daily, shows. The forecast label appears for future weeks.
        assertTrue(shown(text(R.string.schedule_forecast)) && shown("counter") && !shown("stove"))
        // ordinal is 0 for Monday through 6 for Sunday, so this is next week's Monday. For
        // example, from a Wednesday (ordinal 2) it adds 5 days.
        val monday = today.plusDays(7 - today.dayOfWeek.ordinal.toLong())
        // Any seven consecutive days contain exactly one day whose distance from today divides by
        // 3. From a Wednesday, Monday is +5 and Tuesday is +6, so Tuesday is picked.
        val stoveDay = (0L..6L).map { monday.plusDays(it) }.first { (it.toEpochDay() - today.toEpochDay()) % 3 == 0L }
        tap(hasContentDescription(full(stoveDay)))
        waitFor { shown(full(stoveDay)) && shown("stove") && shown("counter") }

        val yesterday = today.minusDays(1)
        // Tapping the header date opens the date picker dialog.
        tap(hasText(full(stoveDay)))
        // Goes back a month at a time until yesterday's date is shown in the picker. This covers
        // yesterday lying in an earlier month than the one displayed.
        while (composeRule.onAllNodes(inDialog(hasText(full(yesterday)))).fetchSemanticsNodes().isEmpty()) {
            tap(inDialog(hasContentDescription("Change to previous month")))
        }
        tap(inDialog(hasText(full(yesterday))))
        // Confirms with the platform's OK string.
        tap(inDialog(hasText(composeRule.activity.getString(android.R.string.ok))))
        waitFor { shown(full(yesterday)) && shown(text(R.string.schedule_empty)) }
        // A past day lists no tasks, not even the daily ones, and shows no forecast label.
        assertFalse(shown("counter") || shown(text(R.string.schedule_forecast)))
    }

    @Test
    fun dayListSortsAndCompletes() {
        openSchedule()
        // The default order puts counter above dishes above stove.
        assertTrue(top("counter") < top("dishes") && top("dishes") < top("stove"))
        // substring = true because the sort button's text holds more than the due label.
        tap(hasText(text(R.string.schedule_sort_due), substring = true))
        tap(hasText(text(R.string.schedule_sort_title)))
        tap(hasText(text(R.string.schedule_sort_za)))
        tap(hasText(text(R.string.schedule_sort_apply)))
        // The header shows the title label with a down arrow once Z–A by title is applied; this
        // reverses the order of the three tasks.
        waitFor { shown(text(R.string.schedule_sort_title) + " ↓") }
        assertTrue(top("stove") < top("dishes") && top("dishes") < top("counter"))

        // The complete button is found by its content description, which is formatted with the
        // task title.
        tap(hasContentDescription(text(R.string.schedule_complete, "stove")))
        // Completing adds exactly one win titled "stove" and removes that task from the day list.
        waitFor { model.state.value.wins.map { it.title } == listOf("stove") && !shown("stove") }
        assertTrue(shown("counter") && shown("dishes"))
    }

    @Test
    fun searchFindsAndOpensTasks() {
        openSchedule()
        tap(hasContentDescription(text(R.string.search_all)))
        composeRule.onNode(inDialog(hasSetTextAction())).performTextReplacement("dish")
        // Typing "dish" must filter "counter" out of the dialog's results.
        waitFor { composeRule.onAllNodes(inDialog(hasText("counter"))).fetchSemanticsNodes().isEmpty() }
        tap(inDialog(hasText("dishes")))
        // The details view must open inside a dialog that shows the chosen task.
        waitFor { shown(text(R.string.task_details_title)) && composeRule.onAllNodes(inDialog(hasText("dishes"))).fetchSemanticsNodes().isNotEmpty() }
        tap(inDialog(hasContentDescription(text(R.string.nav_back))))
        waitFor { !shown(text(R.string.task_details_title)) }
        tap(hasContentDescription(text(R.string.search_all)))
        composeRule.onNode(inDialog(hasSetTextAction())).performTextReplacement("zzz")
        // A query that matches no task shows the empty-search message.
        waitFor { shown(text(R.string.search_empty)) }
    }
}
