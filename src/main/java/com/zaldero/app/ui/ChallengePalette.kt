/*
 * Groups four colours; ChallengeDailyIcon draws its gradient from end to background.
 */
package com.zaldero.app.ui

import androidx.compose.ui.graphics.Color

data class ChallengePalette(
    val background: Color,
    val end: Color,
    val accent: Color,
    val ink: Color
)
