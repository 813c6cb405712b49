package com.zaldero.app.testing

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.zaldero.app.MainActivity
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.templatesForRoom
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** Outer rule: a started app with empty data before the activity is launched (see initializedApp). */
class FreshApp : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            initializedApp()
            base.evaluate()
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
