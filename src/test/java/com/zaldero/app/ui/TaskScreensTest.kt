/*
 * Drives the task composer and task details screens end to end under Robolectric, then checks what
 * reached the view model's state. Each test starts with FreshApp as the outer rule, so it is
 * applied before the activity rule launches MainActivity, and then calls finishIntro. The tests
 * act only through helpers. tap finds a semantics node, scrolls to it if needed, waits for it,
 * clicks it and waits for idle. added waits until the new task is stored and the composer has
 * closed. The assertions compare stored fields such as room, frequency, repeatUnit, scheduledDay,
 * afterTaskId, delayDays and dueOverrideDay with what was entered.
 */
package com.zaldero.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.domain.Task
import com.zaldero.app.testing.FreshApp
import com.zaldero.app.testing.finishIntro
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@RunWith(AndroidJUnit4::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "h891dp")
class TaskScreensTest {
    /**
     * This is not annotated as a rule itself; it takes effect only through the chain below, inside
     * FreshApp.
     */
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(composeRule)

    /**
     * These are getters, not stored values, so every read takes the current activity's model and
     * the newest state snapshot, which the polling waits depend on.
     */
    private val model get() = composeRule.activity.model
    private val state get() = model.state.value

    private fun text(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)

    /**
     * This checks for exact text in the merged tree, once and without waiting.
     */
    private fun shown(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil polls for up to 30,000 ms and throws if the condition never becomes true.
     */
    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(30_000) { condition() }

    private fun tap(matcher: SemanticsMatcher, last: Boolean = false) {
        // A lazy list may not have composed an item that is off screen, so the first scrollable
        // container is asked to scroll to it; runCatching ignores the case where there is no
        // container or no match.
        if (composeRule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            runCatching { composeRule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }
        }
        waitFor { composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        // last = true picks the last match, which is how dialogs pick their own node over one with
        // the same text on the screen underneath.
        val node = composeRule.onAllNodes(matcher).let { if (last) it.onLast() else it.onFirst() }
        // performScrollTo fails for nodes outside a scrollable parent, and that failure is
        // ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        composeRule.waitForIdle()
    }

    private fun tap(text: String) = tap(hasText(text) and hasClickAction())

    private fun tap(id: Int) = tap(text(id))

    /**
     * This is restricted to clickable nodes inside a dialog, and takes the last match, so a
     * same-labelled button under the dialog is never pressed.
     */
    private fun dialogTap(id: Int) = tap(hasText(text(id)) and hasClickAction() and hasAnyAncestor(isDialog()), last = true)

    /**
     * This replaces the whole text of the first text field on screen.
     */
    private fun typeName(value: String) = composeRule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(value)

    /**
     * It returns the node without clicking it, so tests can both assert that it is disabled and
     * click it.
     */
    private fun saveTask() = composeRule.onNode(hasText(text(R.string.composer_save_button)) and hasClickAction())

    private fun added(title: String): Task {
        // Waiting for the save button to disappear as well means the composer has closed before
        // the next step acts; single then throws if two tasks share the title.
        waitFor { state.tasks.any { it.title == title } && !shown(text(R.string.composer_save_button)) }
        return state.tasks.single { it.title == title }
    }

    @Test
    fun composeFromTemplateAndFromBlankTitleInAChosenRoom() {
        // finishIntro's result is compared with the template task's room below, so it is the id of
        // the room the intro set up.
        val kitchen = composeRule.finishIntro()
        tap(R.string.label_kitchen)
        tap(hasContentDescription(text(R.string.label_add_a_task)))
        tap(R.string.composer_choose_template)
        // The kitchen label is tapped again, now inside the template chooser.
        tap(R.string.label_kitchen)
        val fridge = text(R.string.catalog_fridge)
        tap(fridge)
        saveTask().performClick()
        val template = added(fridge)
        assertEquals(fridge to kitchen, template.title to template.room)
        waitFor { shown(fridge) }
        tap(hasContentDescription(text(R.string.label_add_a_task)))
        // Save stays disabled both for an empty name and for a name of only spaces.
        saveTask().assertIsNotEnabled()
        typeName("   ")
        saveTask().assertIsNotEnabled()
        typeName("Water the plants")
        tap(text(R.string.label_room))
        dialogTap(R.string.label_bathroom)
        tap(text(R.string.task_details_repeat))
        // The repeat dialog's last text field gets 2, which is checked below as frequency 2 with
        // unit "days".
        composeRule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextReplacement("2")
        dialogTap(R.string.label_ok)
        tap(text(R.string.task_details_due))
        // Day 28 exists in every month; on the 28th it picks 27 instead, so the chosen due date
        // always differs from today.
        val day = if (LocalDate.now().dayOfMonth == 28) 27 else 28
        // This taps the last clickable node in the dialog whose text contains the day number
        // between a space and a comma.
        inDialog(hasText(" $day, ", substring = true))
        dialogTap(R.string.label_ok)
        saveTask().performClick()
        val blank = added("Water the plants")
        val bathroom = state.rooms.single { it.icon == "bathroom" }
        assertEquals(listOf("Water the plants", bathroom.id, 2, "days"), listOf(blank.title, blank.room, blank.frequency, blank.repeatUnit))
        // scheduledDay is an epoch day; withDayOfMonth keeps today's month and year.
        assertEquals(LocalDate.now().withDayOfMonth(day).toEpochDay(), blank.scheduledDay)
        // Going back and opening the bathroom checks that the task is listed under the room it was
        // given.
        tap(hasContentDescription(text(R.string.nav_back)))
        tap(R.string.label_bathroom)
        waitFor { shown("Water the plants") }
    }

    @Test
    fun composeOnceAndOneThatFollowsAnother() {
        composeRule.finishIntro()
        tap(R.string.label_kitchen)
        tap(hasContentDescription(text(R.string.label_add_a_task)))
        tap(text(R.string.task_details_repeat))
        // The first toggle in the repeat dialog switches repeating off, which is stored as
        // repeatUnit "once".
        tap(isToggleable() and hasAnyAncestor(isDialog()))
        dialogTap(R.string.label_ok)
        typeName("Clean the oven")
        saveTask().performClick()
        val once = added("Clean the oven")
        assertEquals("once", once.repeatUnit)
        tap(hasContentDescription(text(R.string.label_add_a_task)))
        typeName("Dry the oven")
        // This links the new task to the one before it: the dialog lists existing tasks, and the
        // last text field then takes a delay of 3.
        tap(hasText(text(R.string.linked_previous)) and hasClickAction())
        tap(hasText("Clean the oven", substring = true) and hasClickAction() and hasAnyAncestor(isDialog()), last = true)
        composeRule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("3")
        saveTask().performClick()
        val follower = added("Dry the oven")
        assertEquals(once.id to 3, follower.afterTaskId to follower.delayDays)
        assertTrue(shown("Dry the oven"))
    }

    /**
     * This clicks the last matching clickable node inside a dialog.
     */
    private fun inDialog(matcher: SemanticsMatcher) = tap(matcher and hasClickAction() and hasAnyAncestor(isDialog()), last = true)

    /**
     * The task is looked up by id, and single throws unless exactly one task matches.
     */
    private fun task(id: String) = state.tasks.single { it.id == id }

    @Test
    fun editTitleRoomDueDateAndRepeatInDetails() {
        composeRule.finishIntro()
        // The bathroom is added straight through the repository so the room picker has a second
        // choice; the test waits until state shows both rooms.
        runBlocking { model.repository.addRoom("bathroom") }
        waitFor { state.rooms.size == 2 }
        val id = state.tasks.first().id
        tap(R.string.label_kitchen)
        tap(task(id).title)
        // Each detail row is clicked inside the details dialog and edited in a further dialog,
        // whose last text field is then replaced.
        inDialog(hasText(task(id).title))
        composeRule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextReplacement("Wipe the counter")
        dialogTap(R.string.action_save)
        // The wait covers both the stored title and its display, so the next row is edited only
        // after the dialog has refreshed.
        waitFor { task(id).title == "Wipe the counter" && shown("Wipe the counter") }
        inDialog(hasText(text(R.string.label_room)))
        dialogTap(R.string.label_bathroom)
        dialogTap(R.string.action_save)
        waitFor { task(id).room == state.rooms.single { it.icon == "bathroom" }.id }
        inDialog(hasText(text(R.string.task_details_repeat)))
        composeRule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextReplacement("3")
        dialogTap(R.string.action_save)
        // The repeat row shows the plural repeat_days string for 3.
        waitFor { task(id).frequency == 3 && shown(composeRule.activity.resources.getQuantityString(R.plurals.repeat_days, 3, 3)) }
        inDialog(hasText(text(R.string.task_details_due)))
        // Inside the due editor, this taps the entry containing today's date in the medium
        // localized format, and then picks day 28 (or 27) as in the composer test.
        tap(hasClickAction() and hasAnyAncestor(isDialog()) and hasText(LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)), substring = true), last = true)
        val day = if (LocalDate.now().dayOfMonth == 28) 27 else 28
        inDialog(hasText(" $day, ", substring = true))
        dialogTap(R.string.label_ok)
        dialogTap(R.string.action_save)
        // dueOverrideDay is a nullable epoch day; while it is null, let yields null and the wait
        // keeps polling.
        waitFor { task(id).dueOverrideDay?.let { LocalDate.ofEpochDay(it).dayOfMonth } == day }
        // The !! cannot throw here, because the wait above only ends once the value is set.
        assertTrue(shown(LocalDate.ofEpochDay(task(id).dueOverrideDay!!).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))))
    }

    @Test
    fun deleteAfterConfirmUnlinksFollowersAndCompleteFromDetails() {
        // With icon "bathroom" the intro's room is a bathroom, and its returned id is used for the
        // follower task.
        val bathroom = composeRule.finishIntro(icon = "bathroom")
        val (first, second) = state.tasks
        // This adds a task named "follow" in that room, linked to first by its id, so the delete
        // must deal with a follower.
        runBlocking { model.repository.addTask("follow", bathroom, 5, 1, 1, first.id, 2) }
        waitFor { state.tasks.size == 4 }
        tap(R.string.label_bathroom)
        tap(first.title)
        // The details "more" button opens a popup menu, and Delete is picked from that popup.
        inDialog(hasContentDescription(text(R.string.more)))
        tap(hasText(text(R.string.delete)) and hasClickAction() and hasAnyAncestor(isPopup()))
        // A confirmation is shown first; nothing is removed until Remove is pressed.
        assertTrue(shown(text(R.string.label_remove_this_task)))
        dialogTap(R.string.label_remove)
        waitFor { state.tasks.none { it.id == first.id } && !shown(text(R.string.task_details_title)) }
        // Deleting a task clears its follower's afterTaskId rather than removing the follower.
        assertNull(state.tasks.single { it.title == "follow" }.afterTaskId)
        tap(second.title)
        // Complete in the details dialog records a win for the task and closes the dialog.
        inDialog(hasText(text(R.string.task_details_complete)))
        waitFor { state.wins.any { it.taskId == second.id } && !shown(text(R.string.task_details_title)) }
    }
}
