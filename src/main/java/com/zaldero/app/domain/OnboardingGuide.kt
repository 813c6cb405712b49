/*
 * Maps a saved onboarding step and existing setup data to the stage to show, and gives the step to
 * save when going back.
 */
package com.zaldero.app.domain

fun setupStage(
    savedStep: Int,
    hasObject: Boolean,
    hasRoom: Boolean,
    hasTasks: Boolean,
): SetupStage = when (savedStep.coerceIn(0, 4)) {
        0 -> SetupStage.PROFILE
        1 -> SetupStage.OVERVIEW
        else -> when {
            !hasObject -> SetupStage.OBJECT
            // A saved step of 2 or 3 keeps ROOM or TASKS open even when that data exists.
            savedStep == 2 || !hasRoom -> SetupStage.ROOM
            savedStep == 3 || !hasTasks -> SetupStage.TASKS
            else -> SetupStage.READY
        }
    }

fun previousSetupStep(stage: SetupStage): Int? = when (stage) {
    SetupStage.PROFILE -> null
    SetupStage.OVERVIEW -> 0
    SetupStage.OBJECT, SetupStage.ROOM -> 1
    SetupStage.TASKS -> 2
    SetupStage.READY -> 3
}
