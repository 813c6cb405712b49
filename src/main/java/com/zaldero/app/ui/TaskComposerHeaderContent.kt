package com.zaldero.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskFormData
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.applyTaskForm

/**
 * Header row for the task composer: back button, centered title, and a save button that builds the
 * task from the current field states.
 */
private class TaskComposerHeaderContent(
    private val close: () -> Unit,
    private val enabled: Boolean,
    private val name: MutableState<String>,
    private val notes: MutableState<String>,
    private val roomId: MutableState<String?>,
    private val frequencyNumber: Int?,
    private val once: MutableState<Boolean>,
    private val unit: MutableState<String>,
    private val day: MutableLongState,
    private val dirt: MutableIntState,
    private val base: Task,
    private val minutes: MutableIntState,
    private val effort: MutableIntState,
    private val rooms: List<TidyRoom>,
    private val save: (Task) -> Unit,
    private val valid: Boolean,
    private val requested: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(headerRow: RowScope) {
                // Both side slots are 96dp wide so the weighted title stays centered between them.
                Box(Modifier.width(96.dp), contentAlignment = Alignment.CenterStart) { AppBackButton(close, enabled = enabled) }
                Text(
                    stringResource(R.string.composer_title),
                    modifier = with(headerRow) { Modifier.weight(1f) },
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 26.sp,
                    maxLines = 2,
                )
                Box(Modifier.width(96.dp), contentAlignment = Alignment.CenterEnd) {
                    // The click throws if no room is selected. A null frequency count becomes 1,
                    // and "once" replaces the chosen unit. Minutes and effort go on the base copy
                    // before the form is applied. The flags are set before save so a failure
                    // flagged during save is not cleared afterwards.
                    AppTextButton(
                        onClick = {
                            val form = TaskFormData(name.value, notes.value, requireNotNull(roomId.value), frequencyNumber ?: 1, if (once.value) "once" else unit.value, day.longValue, dirt.intValue)
                            val task = applyTaskForm(base.copy(minutes = minutes.intValue, effort = effort.intValue), form, rooms)
                            requested.value = true
                            failed.value = false
                            save(task)
                        },
                        enabled = valid && enabled,
                        text = { Text(stringResource(R.string.composer_save_button)) },
                    )
                }
    }
}
