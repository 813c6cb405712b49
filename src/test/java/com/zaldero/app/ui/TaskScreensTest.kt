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
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.domain.Task
import com.zaldero.app.testing.FreshApp
import com.zaldero.app.testing.finishIntro
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.LooperMode

@RunWith(AndroidJUnit4::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class TaskScreensTest {
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(composeRule)

    private val model get() = composeRule.activity.model
    private val state get() = model.state.value

    private fun text(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)

    private fun shown(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = try { composeRule.waitUntil(10_000) { condition() } } catch (e: Throwable) {
        println(composeRule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); println(state); throw e }

    private fun tap(matcher: SemanticsMatcher, last: Boolean = false) {
        if (composeRule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            runCatching { composeRule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }
        }
        waitFor { composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = composeRule.onAllNodes(matcher).let { if (last) it.onLast() else it.onFirst() }
        runCatching { node.performScrollTo() }
        node.performClick()
        composeRule.waitForIdle()
    }

    private fun tap(text: String) = tap(hasText(text) and hasClickAction())

    private fun tap(id: Int) = tap(text(id))

    private fun dialogTap(id: Int) = tap(hasText(text(id)) and hasClickAction() and hasAnyAncestor(isDialog()), last = true)

    private fun typeName(value: String) = composeRule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(value)

    private fun saveTask() = composeRule.onNode(hasText(text(R.string.composer_save_button)) and hasClickAction())

    private fun added(title: String): Task {
        waitFor { state.tasks.any { it.title == title } && !shown(text(R.string.composer_save_button)) }
        return state.tasks.single { it.title == title }
    }

    @Test
    fun composeFromTemplateAndFromBlankTitleInAChosenRoom() {
        val kitchen = composeRule.finishIntro()
        tap(R.string.label_kitchen)
        tap(hasContentDescription(text(R.string.label_add_a_task)))
        tap(R.string.composer_choose_template)
        tap(R.string.label_kitchen)
        val fridge = text(R.string.catalog_fridge)
        tap(fridge)
        saveTask().performClick()
        val template = added(fridge)
        assertEquals(fridge to kitchen, template.title to template.room)
        waitFor { shown(fridge) }
        tap(hasContentDescription(text(R.string.label_add_a_task)))
        saveTask().assertIsNotEnabled()
        typeName("   ")
        saveTask().assertIsNotEnabled()
        typeName("Water the plants")
        tap(text(R.string.label_room))
        dialogTap(R.string.label_bathroom)
        tap(text(R.string.task_details_repeat))
        composeRule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextReplacement("2")
        dialogTap(R.string.label_ok)
        saveTask().performClick()
        val blank = added("Water the plants")
        val bathroom = state.rooms.single { it.icon == "bathroom" }
        assertEquals(listOf("Water the plants", bathroom.id, 2, "days"), listOf(blank.title, blank.room, blank.frequency, blank.repeatUnit))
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
        tap(hasText(text(R.string.composer_do_this_once), substring = true) and hasAnyAncestor(isDialog()))
        dialogTap(R.string.label_ok)
        typeName("Clean the oven")
        saveTask().performClick()
        val once = added("Clean the oven")
        assertEquals("once", once.repeatUnit)
        tap(hasContentDescription(text(R.string.label_add_a_task)))
        typeName("Dry the oven")
        tap(hasText(text(R.string.linked_previous)) and hasClickAction())
        tap(hasText("Clean the oven", substring = true) and hasClickAction() and hasAnyAncestor(isDialog()), last = true)
        composeRule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("3")
        saveTask().performClick()
        val follower = added("Dry the oven")
        assertEquals(once.id to 3, follower.afterTaskId to follower.delayDays)
        assertTrue(shown("Dry the oven"))
    }
}
