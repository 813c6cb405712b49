/*
 * Drives MainActivity through first launch under Robolectric with Compose test matchers, checking
 * both the screen and the model's state and preferences after each step. Every step first waits,
 * for up to 30 seconds, on a condition, because pages animate in and out. The first test walks the
 * welcome page, the tour, then the profile, object, room and task suggestion steps. It then steps
 * back to the room step, keeps the room and finishes. The second test signs in from the welcome
 * page with a device account and expects the tour next.
 */
package com.zaldero.app.ui

import android.accounts.Account
import android.accounts.AccountManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.testing.FreshApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingTest {
    /**
     * Not annotated as a rule itself: it runs only through the chain below, which puts FreshApp
     * outside it, so FreshApp's setup comes before the activity launches.
     */
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(composeRule)

    /**
     * A getter, so each access reads the current activity; after recreate() it returns the new
     * activity's model.
     */
    private val model get() = composeRule.activity.model
    /**
     * Reads the latest state value on every access, so conditions polled by waitFor see fresh
     * preferences.
     */
    private val preferences get() = model.state.value.preferences

    private fun text(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)

    /**
     * True when at least one node in the semantics tree carries this text.
     */
    private fun shown(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls the condition until it holds and fails the test with a timeout after 30,000 ms.
     */
    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(30_000) { condition() }

    /** Taps the enabled control with this text once it is there (pages animate in and out). */
    private fun tap(matcher: SemanticsMatcher) {
        // The same combined matcher is used to poll and then to click; if several nodes match, the
        // first one gets the click.
        waitFor { composeRule.onAllNodes(matcher and isEnabled() and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onAllNodes(matcher and isEnabled() and hasClickAction()).onFirst().performClick()
        // Lets recomposition settle so the caller's next check sees the click's effect.
        composeRule.waitForIdle()
    }

    private fun tap(id: Int) = tap(hasText(text(id)))

    @Test
    fun welcomeTourAndOnboardingReachToday() {
        waitFor { shown(text(R.string.welcome_title)) }
        tap(R.string.welcome_start)
        // The welcome flag must be stored in preferences, not just the page changed, before the
        // tour counts as reached.
        waitFor { preferences.welcomeSeen && shown(text(R.string.guide_tour_rooms_title)) }
        tap(R.string.tutorial_next)
        waitFor { shown(text(R.string.guide_tour_tasks_title)) }
        tap(R.string.tutorial_next)
        waitFor { shown(text(R.string.guide_tour_finish_title)) }
        tap(R.string.action_finish_tour)
        waitFor { preferences.tutorialSeen && shown(text(R.string.onboard_profile)) }
        // Rebuilding the activity checks that the flow resumes at the profile step and does not
        // replay the tour.
        composeRule.activityRule.scenario.recreate()
        waitFor { shown(text(R.string.onboard_profile)) }
        assertFalse(shown(text(R.string.guide_tour_rooms_title)))

        val name = composeRule.onNode(hasSetTextAction())
        // A name of only spaces must leave Continue disabled.
        name.performTextReplacement("   ")
        composeRule.onNode(hasText(text(R.string.action_continue)) and hasClickAction()).assertIsNotEnabled()
        name.performTextReplacement("Sam")
        tap(R.string.action_continue)
        waitFor { preferences.displayName == "Sam" && shown(text(R.string.onboard_intro)) }
        tap(R.string.action_continue)
        // Waits until exactly one text field exists, because onNode fails when more than one node
        // matches.
        waitFor { shown(text(R.string.guide_object_title)) && composeRule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        composeRule.onNode(hasSetTextAction()).performTextReplacement("Flat")
        tap(R.string.action_create_object)
        waitFor { model.state.value.objects.map { it.name } == listOf("Flat") && shown(text(R.string.onboard_room)) }
        tap(hasText(text(R.string.label_bathroom)))
        tap(R.string.action_create_room)
        // singleOrNull is null unless exactly one room exists, so this also rules out duplicate
        // rooms.
        waitFor { model.state.value.rooms.singleOrNull()?.icon == "bathroom" && shown(text(R.string.onboard_tasks)) }
        // Suggestions are read from each toggleable node's content description; single() fails if
        // a node has none or several. Their order decides which two get picked.
        val suggestions = composeRule.onAllNodes(isToggleable()).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.ContentDescription].single() }
        suggestions.take(2).forEach { tap(hasContentDescription(it) and isToggleable()) }
        tap(R.string.task_add_selected)
        waitFor { model.state.value.tasks.size == 2 && shown(text(R.string.onboard_ready)) }
        // Compared as sets, so the order in which tasks were created does not matter.
        assertEquals(suggestions.take(2).toSet(), model.state.value.tasks.map { it.title }.toSet())

        tap(hasContentDescription(text(R.string.nav_back)))
        // The step number must be persisted as 3 when going back from the ready page.
        waitFor { shown(text(R.string.onboard_tasks)) && preferences.onboardingStep == 3 }
        tap(hasContentDescription(text(R.string.nav_back)))
        waitFor { shown(text(R.string.guide_existing_room)) }
        tap(R.string.action_keep_room)
        // The skip button's label is the plural form for two saved tasks, formatted with the count
        // 2.
        tap(hasText(composeRule.activity.resources.getQuantityString(R.plurals.onboarding_skip_saved_tasks, 2, 2)))
        waitFor { shown(text(R.string.onboard_ready)) }
        tap(R.string.action_finish_tour)
        waitFor { preferences.onboardingDone && shown(text(R.string.label_bathroom)) }
        // Going back and forward must not have added a room or tasks: one room, two tasks.
        assertEquals(1, model.state.value.rooms.size)
        assertEquals(2, model.state.value.tasks.size)
        tap(hasText(text(R.string.label_bathroom)))
        waitFor { shown(suggestions[0]) }
        // Opening the bathroom room must list both picked task titles.
        suggestions.take(2).forEach { assertTrue(it, shown(it)) }
    }

    @Test
    fun welcomeGoogleSignInGoesOnToTheTour() {
        // Clears any signed-in user first; the credential service is then reported unavailable and
        // a Google-type account is added to the shadow AccountManager.
        FirebaseAuth.getInstance().signOut()
        ShadowServiceManager.setServiceAvailability("credential", false)
        shadowOf(AccountManager.get(composeRule.activity)).addAccount(Account("sam@example.com", "com.google"))
        tap(R.string.welcome_sign_in)
        // Sign-in counts as done only when the account's email matches and the busy flag has
        // cleared.
        waitFor { model.accountState.value.user?.email == "sam@example.com" && !model.accountState.value.busy }
        waitFor { preferences.welcomeSeen && shown(text(R.string.guide_tour_rooms_title)) }
        // Signs out again so no user stays signed in after the test.
        FirebaseAuth.getInstance().signOut()
    }
}
