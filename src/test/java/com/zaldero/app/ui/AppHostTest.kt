/*
 * Compose UI tests of the app host: a fresh install starts on the welcome screen, a finished intro
 * starts on the Today page with a working navigation bar, back returns from sub-screens, and model
 * messages show in a snackbar. FreshApp wraps the compose rule, so the app and its data are new
 * before MainActivity launches. Helpers match nodes by string-resource text, wait up to 30 s for
 * conditions, and tap the first clickable match before waiting for idle.
 */
package com.zaldero.app.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.testing.FreshApp
import com.zaldero.app.testing.finishIntro
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@RunWith(AndroidJUnit4::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w411dp-h891dp")
class AppHostTest {
    /**
     * Not a rule on its own; the chain below runs it inside FreshApp.
     */
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(composeRule)

    /**
     * A getter, so each use reads the current activity's model.
     */
    private val model get() = composeRule.activity.model

    private fun text(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)

    /**
     * Counts matching nodes instead of asserting, so it can sit inside waitUntil conditions.
     */
    private fun shown(matcher: SemanticsMatcher) = composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun shown(id: Int, vararg args: Any) = shown(hasText(text(id, *args)))

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(30_000) { condition() }

    /**
     * Matches a navigation-bar tab: a node with the Tab role and the given text.
     */
    private fun tab(id: Int) = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasText(text(id))

    private fun tap(matcher: SemanticsMatcher) {
        waitFor { shown(matcher) }
        // When several nodes match, the first one is clicked, and the UI is allowed to settle
        // before the next step.
        composeRule.onAllNodes(matcher).onFirst().performClick()
        composeRule.waitForIdle()
    }

    private fun tap(id: Int) = tap(hasText(text(id)) and hasClickAction())

    private fun back() {
        // Back goes through the activity's dispatcher on the UI thread, the same path a system
        // back press takes.
        composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }
        composeRule.waitForIdle()
    }

    @Test
    fun newInstallStartsOnWelcome() {
        waitFor { shown(R.string.welcome_title) && shown(R.string.welcome_start) }
        // A new install shows no navigation bar until the welcome flow is done.
        assertFalse(shown(tab(R.string.home_tab)))
    }

    @Test
    fun introDoneStartsOnTodayAndNavigationBarMovesBetweenPages() {
        composeRule.finishIntro()
        // The count 3 matches the three tasks finishIntro adds to the room.
        waitFor { shown(R.string.home_room_today, 3) }
        composeRule.onNode(tab(R.string.home_tab)).assertIsSelected()
        assertFalse(shown(R.string.welcome_title))
        tap(tab(R.string.label_schedule))
        // The schedule page shows the search action, and the Today text goes away.
        waitFor { shown(hasContentDescription(text(R.string.search_all))) && !shown(R.string.home_room_today, 3) }
        tap(tab(R.string.profile_tab))
        waitFor { shown(R.string.profile_settings_description) && !shown(hasContentDescription(text(R.string.search_all))) }
        tap(tab(R.string.home_tab))
        waitFor { shown(R.string.home_room_today, 3) && !shown(R.string.profile_settings_description) }
    }

    @Test
    fun backFromSubScreenReturnsToParent() {
        composeRule.finishIntro()
        tap(R.string.label_kitchen)
        waitFor { !shown(R.string.home_room_today, 3) }
        back()
        waitFor { shown(R.string.home_room_today, 3) }
        tap(tab(R.string.profile_tab))
        tap(R.string.label_settings)
        tap(R.string.profile_appearance)
        // The appearance screen replaces the settings list, so the list's description disappears.
        waitFor { !shown(R.string.profile_appearance_description) }
        back()
        waitFor { shown(R.string.profile_appearance_description) && !shown(R.string.profile_settings_description) }
        back()
        // A second back leaves settings and returns to the profile page.
        waitFor { shown(R.string.profile_settings_description) }
    }

    @Test
    fun modelMessageShowsInSnackbar() {
        composeRule.finishIntro()
        // The repository refuses an unknown theme; the model reports it as a message.
        composeRule.runOnUiThread { model.theme("sepia") }
        // The refusal reaches the screen as the generic could-not-save snackbar text.
        waitFor { shown(R.string.label_could_not_save_that_change_please_try_again) }
    }
}
