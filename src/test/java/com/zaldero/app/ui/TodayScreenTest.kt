/*
 * Exercises the home overview, room, history and summary screens, plus the row swipe composable on
 * its own, under Robolectric on a 411×891dp screen. The tests start like the task tests, with
 * FreshApp and finishIntro. Several of them seed data with runBlocking calls on model.repository
 * and wait for state to show it before touching the UI. Task rows are found by their accessibility
 * custom action labelled Done rather than by layout, and completeRow runs that action directly.
 * Two tests reach into the model: one sets its private _busy flow by reflection, and one replaces
 * mutableState to switch premium restrictions on.
 */
package com.zaldero.app.ui

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.domain.FREE_TASK_LIMIT
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.testing.FreshApp
import com.zaldero.app.testing.clockAt
import com.zaldero.app.testing.finishIntro
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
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
class TodayScreenTest {
    /**
     * This is not annotated as a rule itself; it takes effect only inside the chain, after
     * FreshApp.
     */
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(composeRule)

    private val model get() = composeRule.activity.model
    private val state get() = model.state.value

    private fun text(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)

    private fun shown(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(30_000) { condition() }

    /**
     * Unlike the task tests, nothing here scrolls a lazy list to its node first; the first match
     * is taken.
     */
    private fun tap(matcher: SemanticsMatcher) {
        waitFor { composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = composeRule.onAllNodes(matcher).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        composeRule.waitForIdle()
    }

    private fun tap(text: String) = tap(hasText(text) and hasClickAction())

    private fun tap(id: Int) = tap(text(id))

    /**
     * This is the top edge, in root pixels, of the first node with the text; comparing two of them
     * shows which row is drawn higher.
     */
    private fun top(text: String) = composeRule.onAllNodes(hasText(text)).onFirst().fetchSemanticsNode().boundsInRoot.top

    /**
     * This maps each task id to its title from the current state.
     */
    private fun titles() = state.tasks.associate { it.id to it.title }

    /** The swipe card of the task's row, found by its Done action. */
    private fun row(title: String): SemanticsMatcher {
        val done = text(R.string.room_task_done)
        // A node matches when its custom actions include one labelled Done and a descendant has
        // the title; getOrNull yields null when there are no actions, so == true is false.
        return SemanticsMatcher("offers $done") { node ->
            node.config.getOrNull(SemanticsActions.CustomActions)?.any { it.label == done } == true
        } and hasAnyDescendant(hasText(title))
    }

    /** Completes the task through its row's Done action, as the swipe does. */
    private fun completeRow(title: String) {
        val done = text(R.string.room_task_done)
        val row = row(title)
        waitFor { composeRule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        // Reading with [] cannot fail here, because the matcher already required the CustomActions
        // property.
        val actions = composeRule.onNode(row).fetchSemanticsNode().config[SemanticsActions.CustomActions]
        // The action changes Compose state, so it runs on the UI thread; its Boolean result is
        // ignored.
        composeRule.runOnUiThread { actions.first { it.label == done }.action() }
        composeRule.waitForIdle()
    }

    @Test
    fun roomsOfEachHomeAndSwitchingHomes() {
        composeRule.finishIntro()
        val kitchen = text(R.string.label_kitchen)
        waitFor { shown(kitchen) }
        assertTrue(shown(text(R.string.home_room_today, 3)))
        tap("Home")
        // While an action runs, the sheet can't be swiped away.
        val busy = TidyViewModel::class.java.getDeclaredField("_busy").apply { isAccessible = true }.get(model) as MutableStateFlow<Boolean>
        busy.value = true
        // This drags down 1200 px from the sheet title's centre within 150 ms, far enough to
        // dismiss the sheet if it were allowed.
        composeRule.onNode(hasText(text(R.string.objects))).performTouchInput { swipeDown(centerY, centerY + 1200f, 150) }
        composeRule.waitForIdle()
        composeRule.onNode(hasText(text(R.string.objects))).assertIsDisplayed()
        busy.value = false
        tap(R.string.object_create)
        val create = hasText(text(R.string.object_create)) and hasClickAction()
        // Create stays disabled both for an empty name and for a name of only spaces.
        composeRule.onNode(create).assertIsNotEnabled()
        composeRule.onNode(hasSetTextAction()).performTextReplacement("   ")
        composeRule.onNode(create).assertIsNotEnabled()
        composeRule.onNode(hasSetTextAction()).performTextReplacement("Cabin")
        tap(create)
        // The new home becomes the selected one and shows the empty-rooms message; the kitchen
        // belongs to the other home.
        waitFor { state.objects.single { it.selected }.name == "Cabin" && shown(text(R.string.home_rooms_empty)) }
        assertFalse(shown(kitchen))
        tap("Cabin")
        // The "Home" entry is found by its name together with object_summary formatted with 1, 3
        // and 1.
        tap(hasText("Home") and hasText(text(R.string.object_summary, 1, 3, 1), substring = true) and hasClickAction())
        waitFor { shown(kitchen) && !shown(text(R.string.home_rooms_empty)) }
        assertEquals("Home", state.objects.single { it.selected }.name)
    }

    @Test
    fun addAndSortRooms() {
        composeRule.finishIntro()
        addRoom(R.string.label_bathroom)
        val bathroom = text(R.string.label_bathroom)
        waitFor { state.rooms.size == 2 && shown(bathroom) }
        // A room without tasks shows condition_empty.
        assertTrue(shown(text(R.string.condition_empty)))
        val kitchen = text(R.string.label_kitchen)
        tap(hasContentDescription(text(R.string.rooms_sort)))
        tap(R.string.schedule_sort_title)
        tap(R.string.save_settings)
        waitFor { !shown(text(R.string.save_settings)) }
        // Sorted by title, Bathroom is above Kitchen; the Z to A option below reverses that.
        assertTrue(top(bathroom) < top(kitchen))
        tap(hasContentDescription(text(R.string.rooms_sort)))
        tap(R.string.schedule_sort_za)
        tap(R.string.save_settings)
        waitFor { !shown(text(R.string.save_settings)) && top(kitchen) < top(bathroom) }
    }

    @Test
    fun openRoomTasksAndDeleteRoom() {
        composeRule.finishIntro()
        // With the clock stopped, the room transition is sampled 100 ms in.
        composeRule.mainClock.autoAdvance = false
        tap(R.string.label_kitchen)
        val titles = titles().values
        composeRule.mainClock.advanceTimeBy(100)
        // Mid-transition the overview still draws itself beside the room.
        assertTrue(shown(text(R.string.home_all_tasks)) && titles.all(::shown))
        composeRule.mainClock.autoAdvance = true
        // Once the clock runs again, the wait lasts until the overview has left the screen.
        waitFor { titles.all(::shown) && !shown(text(R.string.home_all_tasks)) }
        // Short drags each snap the card shut; a longer one leaves it half open with its buttons.
        val card = row(titles.first())
        repeat(2) { composeRule.onNode(card).performTouchInput { swipeLeft(centerX, centerX - width * .14f) } }
        composeRule.waitForIdle()
        // Neither short drag left the Remove button showing.
        assertFalse(shown(text(R.string.label_remove)))
        composeRule.onNode(card).performTouchInput { swipeLeft(centerX, centerX - width * .3f) }
        waitFor { shown(text(R.string.label_remove)) }
        tap(hasContentDescription(text(R.string.more_actions)))
        tap(R.string.remove_room)
        assertTrue(shown(text(R.string.room_delete_title)))
        tap(R.string.room_delete_button)
        // Deleting the room also deletes every task in it.
        waitFor { state.rooms.isEmpty() && shown(text(R.string.home_rooms_empty)) }
        assertTrue(state.tasks.isEmpty())
    }

    @Test
    fun rowShownAlreadyCompletedStaysSlidOff() {
        // The row is composed before it has a width, as in a container that is still opening.
        val rowWidth = mutableIntStateOf(0)
        // setContent replaces the app's UI with only the swipe row, inside a Box whose width comes
        // from rowWidth.
        composeRule.runOnUiThread {
            composeRule.activity.setContent {
                Box(Modifier.width(rowWidth.intValue.dp)) {
                    RoomTaskSwipe(true, false, true, completed = true, animations = false, isOpen = false, {}, {}, {}, {}, {}) { Text("Dishes") }
                }
            }
        }
        composeRule.waitForIdle()
        // Setting rowWidth to 300 gives the row its width after the first composition.
        rowWidth.intValue = 300
        composeRule.waitForIdle()
        // A negative x means the completed row's content sits left of the screen's edge.
        assertTrue(composeRule.onNode(hasText("Dishes")).fetchSemanticsNode().positionInRoot.x < 0f)
    }

    @Test
    fun allTasksWithTaskLimitNotice() {
        composeRule.finishIntro()
        tap(R.string.home_all_tasks)
        waitFor { titles().values.all(::shown) }
        // The notice is task_limit_usage with the 3 tasks and FREE_TASK_LIMIT, and it stays hidden
        // until restrictions are on.
        val notice = text(R.string.task_limit_usage, 3, FREE_TASK_LIMIT)
        assertFalse(shown(notice))
        // The app's repository has restrictions off; the page reads them from the model's state.
        composeRule.runOnUiThread { model.mutableState.value = state.copy(premium = PremiumAccess(active = false, restrictionsEnabled = true)) }
        waitFor { shown(notice) }
    }

    /**
     * This opens the add-room dialog, picks the label and confirms with the platform's OK string.
     */
    private fun addRoom(label: Int) {
        tap(R.string.home_add_room)
        tap(label)
        tap(text(android.R.string.ok))
    }

    @Test
    fun completeFromRowShowsInHistoryUndoPutsItBackAndAddedRoomsKeepIt() {
        composeRule.finishIntro()
        val task = state.tasks.first()
        // Each call opens the kitchen, completes the task from its row, waits for one win and the
        // Undo prompt, and goes back.
        fun complete() {
            tap(R.string.label_kitchen)
            completeRow(task.title)
            waitFor { state.wins.size == 1 && shown(text(R.string.completion_undo)) }
            tap(hasContentDescription(text(R.string.nav_back)))
        }
        complete()
        tap(R.string.home_history)
        waitFor { shown(task.title) }
        // Undo in the history removes the win, so the history shows its empty message.
        tap(R.string.completion_undo)
        waitFor { state.wins.isEmpty() && shown(text(R.string.home_history_empty)) }
        tap(hasContentDescription(text(R.string.nav_back)))
        complete()
        // Each added room posts a message; they wait behind the completion's Undo snackbar.
        addRoom(R.string.label_bathroom)
        // The wait also requires busy to be clear before the second room is added.
        waitFor { state.rooms.size == 2 && !model.busy.value }
        addRoom(R.string.label_bedroom)
        // The Undo snackbar must be gone, so the queued room messages have had their turn.
        waitFor { state.rooms.size == 3 && !model.busy.value && !shown(text(R.string.completion_undo)) }
        assertTrue(shown(text(R.string.label_bathroom)) && shown(text(R.string.label_bedroom)))
        // The queued messages did not trigger Undo, so the one win remains.
        assertEquals(1, state.wins.size)
    }

    @Test
    fun historyFilters() {
        composeRule.finishIntro(icon = "living")
        val (old, recent) = state.tasks.take(2)
        val now = System.currentTimeMillis()
        runBlocking {
            // One task is completed 20 days ago (20 × 86,400,000 ms) and one now, and a bathroom
            // with no wins is added.
            model.repository.completeWithUndo(old.id, clockAt(now - 20 * 86_400_000L))
            model.repository.completeWithUndo(recent.id, clockAt(now))
            model.repository.addRoom("bathroom")
        }
        waitFor { state.wins.size == 2 && state.rooms.size == 2 }
        tap(R.string.home_history)
        waitFor { shown(recent.title) }
        // The default period leaves out the completion from 20 days ago.
        assertFalse(shown(old.title))
        tap(R.string.history_last_week)
        tap(hasText(text(R.string.stats_all)) and hasAnyAncestor(isPopup()))
        waitFor { shown(old.title) && shown(recent.title) }
        tap(R.string.all_rooms)
        tap(hasText(text(R.string.label_bathroom)) and hasAnyAncestor(isPopup()))
        // Filtering to the bathroom, which has no wins, shows history_filter_empty.
        waitFor { shown(text(R.string.history_filter_empty)) && !shown(recent.title) }
    }

    @Test
    fun summaryStatisticsForAPeriod() {
        composeRule.finishIntro()
        val (old, recent) = state.tasks.take(2)
        val now = System.currentTimeMillis()
        runBlocking {
            model.repository.completeWithUndo(old.id, clockAt(now - 20 * 86_400_000L))
            model.repository.completeWithUndo(recent.id, clockAt(now))
        }
        waitFor { state.wins.size == 2 }
        tap(R.string.home_summary)
        // The default summary shows summary_total_wins for 2 and lists the recent task, but not
        // the old one.
        waitFor { shown(text(R.string.summary_total_wins, 2)) && shown(recent.title) }
        assertFalse(shown(old.title))
        assertTrue(shown(text(R.string.summary_previous_period, 0)))
        tap(R.string.summary_period_all)
        waitFor { shown(old.title) && shown(recent.title) }
        // With the period set to All, the previous-period line for 0 is no longer shown.
        assertFalse(shown(text(R.string.summary_previous_period, 0)))
    }
}
