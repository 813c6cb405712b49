package com.zaldero.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app's start on this machine (README: `mvn -q test -Dtest=AppStart`): Robolectric launches
 * MainActivity through TidyApplication as Android would, and the first screen is saved as
 * target/app-start.png. Not part of the test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        composeRule.waitForIdle()
        // Robolectric draws no frame of its own (robolectric#8071): a ticker runs the window's
        // frame-commit callbacks while captureToImage waits for them; PixelCopy gives the pixels.
        val view = composeRule.activity.window.decorView
        val commits = ViewTreeObserver::class.java.getDeclaredMethod("captureFrameCommitCallbacks")
            .apply { isAccessible = true }
        val main = Handler(Looper.getMainLooper())
        val running = AtomicBoolean(true)
        val ticker = Thread {
            while (running.get()) {
                main.post {
                    @Suppress("UNCHECKED_CAST")
                    (commits.invoke(view.viewTreeObserver) as List<Runnable>?)?.forEach { it.run() }
                }
                Thread.sleep(10)
            }
        }.apply { isDaemon = true; start() }
        if (Looper.myLooper() == null) Looper.prepare()
        val bitmap = try {
            composeRule.onRoot().captureToImage().asAndroidBitmap()
        } finally {
            running.set(false)
            ticker.join()
        }
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
