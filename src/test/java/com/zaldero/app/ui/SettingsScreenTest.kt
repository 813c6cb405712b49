/*
 * Exercises the profile and settings screens through MainActivity: name and photo, theme and
 * secure window, language, cleaning switches, vacation, premium gating, seasonal challenges,
 * achievements, help and the Google account. Most tests run finishIntro and then openSettings,
 * which opens the profile tab and taps the given section titles in order. tap scrolls the first
 * vertically scrolling list until the text is composed, then fires the node's click action.
 * dialogTap clicks the last matching clickable node inside a dialog. Results are checked against
 * the model's preferences, the window's background and flags, the locales set through
 * AppCompatDelegate and intents captured by the Robolectric shadow activity.
 */
package com.zaldero.app.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.zaldero.app.MainActivity
import com.zaldero.app.R
import com.zaldero.app.domain.PremiumAccess
import com.zaldero.app.testing.FreshApp
import com.zaldero.app.testing.finishIntro
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager

@RunWith(AndroidJUnit4::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FreshApp()).around(composeRule)

    /**
     * Re-read on every access, so after recreate() it is the new activity.
     */
    private val activity get() = composeRule.activity
    private val preferences get() = activity.model.state.value.preferences

    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)

    private fun shown(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(30_000) { condition() }

    /** Taps the first node with this text, scrolling the settings list to it when it is not composed. */
    private fun tap(text: String) {
        if (!shown(text)) {
            // The first node that can scroll to a child and has a vertical range is taken as the
            // list. It is scrolled until a node with the text exists; this fails if no such node
            // can be found.
            composeRule.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .onFirst().performScrollToNode(hasText(text))
        }
        val node = composeRule.onAllNodes(hasText(text)).onFirst()
        // A failed scroll, for example on a node outside any scrolling container, is ignored and
        // the click still runs.
        runCatching { node.performScrollTo() }
        // By its click action, not a touch: a snackbar may cover the node's centre.
        node.performSemanticsAction(SemanticsActions.OnClick)
        composeRule.waitForIdle()
    }

    private fun tap(id: Int) = tap(text(id))

    /** Taps the clickable node of the top-most dialog that matches. */
    private fun dialogTap(matcher: SemanticsMatcher) {
        // hasClickAction leaves out non-clickable labels with the same text, such as a dialog
        // title that repeats its button's text.
        composeRule.onAllNodes(matcher and hasClickAction() and hasAnyAncestor(isDialog())).onLast().performClick()
        composeRule.waitForIdle()
    }

    private fun dialogTap(id: Int) = dialogTap(hasText(text(id)))

    private fun openSettings(vararg sections: Int) {
        composeRule.onNode(hasText(text(R.string.profile_tab)) and hasClickAction()).performClick()
        composeRule.waitForIdle()
        // The method reference resolves to the Int overload, so each section is tapped by its
        // string resource.
        sections.forEach(::tap)
    }

    private fun pickResult(uri: Uri) {
        val shadow = shadowOf(activity)
        // Answers the most recently started for-result activity with RESULT_OK and the URI as
        // data, on the UI thread. An activity must have been started for a result first.
        composeRule.runOnUiThread { shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        composeRule.waitForIdle()
    }

    @Test
    fun olderProfileScreenSavesTheEditedNameOnClose() {
        composeRule.finishIntro(name = "Sam")
        var closed = false
        composeRule.runOnUiThread {
            // Replaces the activity's content with ProfileScreen alone, with a close callback that
            // sets the flag.
            activity.setContent { ProfileScreen(activity.model.state.collectAsState().value, false, activity.model) { closed = true } }
        }
        composeRule.onNode(hasSetTextAction()).performTextReplacement("Alex")
        // The profile screen is the latest shown dialog; a back press goes through its dispatcher
        // on the UI thread.
        composeRule.runOnUiThread { (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed() }
        // Closing must both run the callback and save the edited name.
        waitFor { closed && preferences.displayName == "Alex" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileNamePhotoRemoveAndDelete() {
        composeRule.finishIntro(name = "Sam")
        openSettings()
        tap("Sam")
        val field = composeRule.onNode(hasSetTextAction())
        field.performTextReplacement("   ")
        // A name of only spaces must leave Save disabled.
        composeRule.onNode(hasText(text(R.string.profile_save)) and hasClickAction()).assertIsNotEnabled()
        field.performTextReplacement("Alex")
        tap(R.string.profile_save)
        // Save disappearing shows the editor has closed.
        waitFor { preferences.displayName == "Alex" && !shown(text(R.string.profile_save)) }

        // A 40×30 RGB image encoded as PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val photo = Uri.parse("content://com.zaldero.app.test.photos/photo.png")
        // The shadow content resolver serves the PNG bytes for this URI, so the picker result can
        // be read.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(photo) { png.inputStream() }
        // Robolectric's native graphics look up their JNI classes on first use, and that lookup can
        // abort the JVM when it first runs on a background thread; the first decode runs here.
        BitmapFactory.decodeFile(File(activity.cacheDir, "warm-up.png").apply { writeBytes(png) }.path)
        tap("Alex")
        // Before any photo, the avatar shows the name's initial.
        assertTrue(shown("A"))
        fun setPhoto(): File {
            tap(R.string.profile_change_photo)
            pickResult(photo)
            // The avatars show the photo in place of the name's initial.
            waitFor { preferences.photoPath.isNotBlank() && !shown("A") }
            // The stored path must point to a file that exists on disk.
            return File(preferences.photoPath).also { assertTrue(it.exists()) }
        }
        val removed = setPhoto()
        tap(R.string.profile_photo_remove)
        waitFor { preferences.photoPath.isBlank() && shown("A") }
        // Removing the photo deletes its file and hides the remove option.
        assertFalse(removed.exists() || shown(text(R.string.profile_photo_remove)))
        val file = setPhoto()
        // Rebuilding the activity checks that the photo path persists and the avatar still shows
        // the photo.
        composeRule.activityRule.scenario.recreate()
        waitFor { shown(text(R.string.profile_delete_data)) && !shown("A") }

        tap(R.string.profile_delete_data)
        tap(R.string.delete_local_profile_confirm_button)
        waitFor { preferences.displayName.isBlank() && preferences.photoPath.isBlank() && !shown(text(R.string.profile_save)) }
        // Deleting local data clears the name and photo path and deletes the photo file.
        assertFalse(file.exists())
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-night")
    fun appearanceThemeAndSecureScreen() {
        composeRule.finishIntro()
        openSettings(R.string.label_settings, R.string.profile_appearance)
        // The cast fails if the decor view's background is not a plain colour drawable.
        fun background() = (activity.window.decorView.background as ColorDrawable).color
        val dark = background()
        tap(R.string.label_light)
        waitFor { preferences.theme == "light" && background() != dark }
        val light = background()
        tap(R.string.system_theme)
        // Under the night qualifier, the system theme gives the dark background again.
        waitFor { preferences.theme == "system" && background() == dark }
        tap(R.string.label_dark)
        waitFor { preferences.theme == "dark" }
        assertEquals(dark, background())
        assertTrue(light != dark)

        tap(R.string.secure_screen)
        // Infix and binds tighter than !=, so this tests whether the masked flag is non-zero.
        waitFor { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        tap(R.string.secure_screen)
        waitFor { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0 }
    }

    @Test
    fun languageSetsAppLocale() {
        composeRule.finishIntro()
        openSettings(R.string.label_settings, R.string.label_language)
        // No app locale is set at first, so the language tag list is empty.
        assertEquals("", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        tap("English")
        waitFor { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "en" }
    }

    @Test
    fun cleaningSwitchesStick() {
        composeRule.finishIntro()
        openSettings(R.string.settings_cleaning)
        // Each switch is matched by its label and must be toggleable.
        val only = composeRule.onNode(hasText(text(R.string.only_available_tasks)) and isToggleable())
        val mascot = composeRule.onNode(hasText(text(R.string.mascot_animations)) and isToggleable())
        only.assertIsOff()
        mascot.assertIsOn()
        only.performClick()
        waitFor { preferences.onlyAvailableTasks }
        mascot.performClick()
        waitFor { !preferences.mascotAnimations }
        // Reads the first value of the repository's preferences flow, so the check covers stored
        // values and not just the in-memory state.
        val stored = runBlocking { activity.model.repository.preferences.first() }
        assertEquals(listOf(true, false), listOf(stored.onlyAvailableTasks, stored.mascotAnimations))
        only.assertIsOn()
        mascot.assertIsOff()
    }

    @Test
    fun vacationStartsAndEnds() {
        composeRule.finishIntro()
        openSettings(R.string.vacation_title)
        tap(R.string.vacation_start)
        // The first tap opens the confirmation, and this one confirms inside the dialog that has a
        // button with the same text.
        dialogTap(R.string.vacation_start)
        waitFor { preferences.vacation != null && shown(text(R.string.vacation_end)) }
        tap(R.string.vacation_end)
        dialogTap(R.string.vacation_end)
        waitFor { preferences.vacation == null && shown(text(R.string.vacation_start)) }
    }

    @Test
    fun premiumScreenAndVacationRefusalWithRestrictionsOn() {
        composeRule.finishIntro()
        val model = activity.model
        // The app's repository has restrictions off and no way to switch them on: the state the UI reads gets them.
        composeRule.runOnUiThread { model.mutableState.value = model.state.value.copy(premium = PremiumAccess(active = false, restrictionsEnabled = true)) }
        openSettings()
        tap(R.string.premium_banner_title)
        // Checkout must be disabled with the unavailable message shown; both the premium screen
        // and the vacation unlock are checked this way.
        fun checkoutUnavailable() {
            composeRule.onNode(hasText(text(R.string.premium_unlock)) and hasClickAction()).assertIsNotEnabled()
            assertTrue(shown(text(R.string.premium_checkout_unavailable)))
        }
        checkoutUnavailable()
        dialogTap(hasContentDescription(text(R.string.nav_back)))
        waitFor { !shown(text(R.string.premium_checkout_unavailable)) }
        tap(R.string.vacation_title)
        tap(R.string.vacation_unlock)
        checkoutUnavailable()
        // The refused unlock must leave no vacation set.
        assertNull(preferences.vacation)
    }

    @Test
    fun challengeCheckAndReset() {
        composeRule.finishIntro()
        openSettings(R.string.challenges_title)
        tap(R.string.challenges_seasonal)
        tap(R.string.challenge_winter)
        tap(R.string.challenge_group_kitchen)
        tap(R.string.catalog_oven)
        // Checking one item in the kitchen group shows progress formatted with 1 and 6, and one
        // check is stored.
        waitFor { shown(text(R.string.challenge_progress, 1, 6)) }
        assertEquals(1, preferences.challengeChecks.size)
        dialogTap(hasContentDescription(text(R.string.nav_back)))
        // The progress stays visible after leaving the group.
        assertTrue(shown(text(R.string.challenge_progress, 1, 6)))
        tap(R.string.challenge_reset)
        dialogTap(R.string.challenge_reset)
        // Confirming the reset clears all stored checks and the progress line.
        waitFor { preferences.challengeChecks.isEmpty() && !shown(text(R.string.challenge_progress, 1, 6)) }
    }

    @Test
    fun completedTaskShowsInAchievements() {
        composeRule.finishIntro()
        val model = activity.model
        // Completes the first task through the model on the UI thread, without using the task UI.
        composeRule.runOnUiThread { model.complete(model.state.value.tasks.first().id) }
        waitFor { model.state.value.wins.size == 1 }
        openSettings(R.string.achievements_title)
        // One win shows achievement progress formatted with 1 and 50.
        assertTrue(shown(text(R.string.achievement_progress, 1, 50)))
    }

    @Test
    fun helpDocumentsContactAndRate() {
        composeRule.finishIntro()
        openSettings(R.string.settings_help)
        // The terms and privacy pages each open to show their body text and close with the back
        // button.
        for ((title, body) in listOf(R.string.about_terms to R.string.legal_terms_body, R.string.about_privacy to R.string.legal_privacy_body)) {
            tap(title)
            waitFor { shown(text(body)) }
            dialogTap(hasContentDescription(text(R.string.nav_back)))
            waitFor { !shown(text(body)) }
        }
        tap(R.string.settings_contact_description)
        // nextStartedActivity returns and removes the latest started intent, so the later check
        // sees only what the rate action started.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The contact action starts a SENDTO intent with a mailto URI.
        assertEquals(listOf("mailto", "support@mail.example"), listOf(mail.data!!.scheme, mail.data!!.schemeSpecificPart))
        tap(R.string.about_rate_us)
        waitFor { shown(text(R.string.about_rate_unpublished)) }
        // While unpublished, rating shows a message and starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun googleAccountSignInSignOutAndDelete() {
        FirebaseAuth.getInstance().signOut()
        ShadowServiceManager.setServiceAvailability("credential", false)
        shadowOf(AccountManager.get(activity)).addAccount(Account("sam@example.com", "com.google"))
        composeRule.finishIntro(name = "Sam")
        val account = activity.model.accountState
        openSettings()
        tap("Sam")
        tap(R.string.profile_google_continue)
        waitFor { account.value.user?.email == "sam@example.com" }
        // The first sign-in's user id is kept for comparison.
        val uid = account.value.user!!.uid
        tap(R.string.auth_sign_out)
        waitFor { account.value.user == null && !account.value.busy }
        tap(R.string.profile_google_continue)
        // Signing in again after signing out gives back the same user id.
        waitFor { account.value.user?.uid == uid }
        tap(R.string.auth_delete_account_open)
        dialogTap(R.string.auth_delete_account)
        waitFor { account.value.user == null && !account.value.busy }
        // Deleting the account signs out without recording an issue.
        assertNull(account.value.issue)
        tap(R.string.profile_google_continue)
        waitFor { account.value.user != null }
        // Signing in after the deletion gives a different user id.
        assertTrue(account.value.user!!.uid != uid)
        // Signs out so no user remains signed in after the test.
        FirebaseAuth.getInstance().signOut()
    }
}
