/*
 * Formats a day count as localized overdue or due-in plural text.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import com.zaldero.app.R
import kotlin.ranges.coerceIn

/**
 * Negative days pick the zero plural form and huge ones clamp to Int.MAX_VALUE, while the
 * unclamped Long still fills the placeholder.
 */
@Composable
fun overdueText(days: Long): String = pluralStringResource(
    R.plurals.schedule_overdue,
    days.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
    days,
)

@Composable
fun dueInText(days: Long): String = pluralStringResource(
    R.plurals.room_task_due_in,
    days.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
    days,
)
