/*
 * Turns the block found by completionBlock into a localized sentence for the UI, or returns null
 * when nothing blocks the task. Any date or time in the block is formatted with the first locale
 * of the current configuration. It is then passed into the string resource for the kinds whose
 * message shows one.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R
import com.zaldero.app.domain.CompletionBlockKind
import com.zaldero.app.domain.CompletionIndex
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.completionBlock
import java.text.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date

/** User-facing explanation of why a task cannot be completed now, or null when nothing blocks it. */
@Composable
fun completionExplanation(task: Task, completions: CompletionIndex, today: Long): String? {
    val block = completionBlock(task, completions, today) ?: return null
    val locale = LocalConfiguration.current.locales[0]
    // An instant in block.at takes precedence over an epoch day in block.day. With neither set,
    // formatted is empty, and it is passed only to the kinds whose strings take an argument.
    val formatted = block.at?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(Date(it)) }
        ?: block.day?.let { LocalDate.ofEpochDay(it).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)) }.orEmpty()
    return when (block.kind) {
        CompletionBlockKind.ALREADY_DONE -> stringResource(R.string.completion_block_done)
        CompletionBlockKind.SCHEDULED -> stringResource(R.string.completion_block_scheduled, formatted)
        CompletionBlockKind.REPEAT -> stringResource(R.string.completion_block_repeat, formatted)
        CompletionBlockKind.PREVIOUS_STEP -> stringResource(R.string.completion_block_previous)
        CompletionBlockKind.STEP_DELAY -> stringResource(R.string.completion_block_delay, formatted)
    }
}
