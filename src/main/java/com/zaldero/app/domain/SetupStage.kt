package com.zaldero.app.domain

/**
 * Onboarding stages in the order they are shown; setupStage picks the current one.
 */
enum class SetupStage { PROFILE, OVERVIEW, OBJECT, ROOM, TASKS, READY }
