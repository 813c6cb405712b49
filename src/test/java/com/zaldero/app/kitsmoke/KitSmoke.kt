package com.zaldero.app.kitsmoke

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zaldero.app.MainActivity
import com.zaldero.app.TidyViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class KitSmoke {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun shot(name: String) {
        composeRule.waitForIdle()
        val view = composeRule.activity.window.decorView
        val commits = ViewTreeObserver::class.java.getDeclaredMethod("captureFrameCommitCallbacks").apply { isAccessible = true }
        val main = Handler(Looper.getMainLooper())
        val running = AtomicBoolean(true)
        val ticker = Thread {
            while (running.get()) {
                main.post { @Suppress("UNCHECKED_CAST") (commits.invoke(view.viewTreeObserver) as List<Runnable>?)?.forEach { it.run() } }
                Thread.sleep(10)
            }
        }.apply { isDaemon = true; start() }
        if (Looper.myLooper() == null) Looper.prepare()
        val bitmap = try { composeRule.onRoot().captureToImage().asAndroidBitmap() } finally { running.set(false); ticker.join() }
        File("/tmp/kit/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun pages() {
        val model = composeRule.runOnUiThread { ViewModelProvider(composeRule.activity)[TidyViewModel::class.java] }
        composeRule.waitUntil(10_000) { !model.state.value.loading }
        composeRule.runOnUiThread { model.finishWelcome() }
        composeRule.waitUntil(10_000) { model.state.value.preferences.welcomeSeen }
        composeRule.runOnUiThread { model.finishTutorial() }
        composeRule.waitUntil(10_000) { model.state.value.preferences.tutorialSeen && !model.busy.value }
        composeRule.runOnUiThread { model.finishOnboarding {} }
        composeRule.waitUntil(10_000) { model.state.value.preferences.onboardingDone }
        shot("today")
        composeRule.onAllNodesWithText("Schedule")[0].performClick()
        shot("schedule")
        composeRule.onAllNodesWithText(composeRule.activity.getString(com.zaldero.app.R.string.profile_tab))[0].performClick()
        shot("settings")
    }
}
