package com.zaldero.app.testing

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.runner.lifecycle.ActivityLifecycleCallback
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zaldero.app.MainActivity
import com.zaldero.app.data.TidyRepository
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.templatesForRoom
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Outer rule: a started app with empty data before the activity is launched (see initializedApp).
 * The activity's model comes from AndroidViewModelFactory, which caches the first Application it
 * is given; each test has a new one, so the cache is cleared and each model's app is checked.
 */
class FreshApp : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            val app = initializedApp()
            val repositories = mutableListOf<TidyRepository>()
            val resumed = ActivityLifecycleCallback { activity, stage ->
                if (stage == Stage.RESUMED) repositories += (activity as MainActivity).model.repository
            }
            ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(resumed)
            try {
                base.evaluate()
            } finally {
                ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(resumed)
            }
            assertTrue(repositories.isNotEmpty())
            repositories.forEach { assertSame("the model reads another test's app", app.repository, it) }
        }
    }
}

/**
 * Welcome, tour and onboarding done through the model, as a person leaves them: a display name,
 * one home with one room of [icon] and its first three suggested tasks. Returns the room id.
 * The test class needs @LooperMode(INSTRUMENTATION_TEST): the model's actions resume on the main looper.
 */
fun AndroidComposeTestRule<*, MainActivity>.finishIntro(icon: String = "kitchen", name: String = "Sam"): String {
    val model = activity.model
    fun step(call: (() -> Unit) -> Unit) {
        waitUntil(30_000) { !model.busy.value }
        var done = false
        runOnUiThread { call { done = true } }
        waitUntil(30_000) { done }
    }
    step { model.finishWelcome(); it() }
    waitUntil(30_000) { model.state.value.preferences.welcomeSeen }
    step { model.finishTutorial(); it() }
    waitUntil(30_000) { model.state.value.preferences.tutorialSeen }
    step { model.onboardingProfile(name, it) }
    step { model.addObject("Home", it) }
    var room = ""
    step { done -> model.onboardingRoom(icon, false) { room = it; done() } }
    val tasks = templatesForRoom(icon).take(3).map {
        Task("custom-${it.key}", room, it.key, it.minutes, it.effort, it.frequency, true)
    }
    step { model.addSelectedTasks(tasks, true, it) }
    step { model.finishOnboarding(it) }
    waitUntil(30_000) { model.state.value.preferences.onboardingDone && model.state.value.tasks.size == 3 }
    waitForIdle()
    return room
}
