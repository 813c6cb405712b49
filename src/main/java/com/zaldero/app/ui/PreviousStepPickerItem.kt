/*
 * Shows one row of a task picker list, labelled from the task's room and title. Tapping the row
 * passes that task to the select callback, then closes the list by setting the shared open flag to
 * false.
 */
package com.zaldero.app.ui
import com.zaldero.app.domain.TidyRoom
import androidx.compose.material3.Text

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zaldero.app.domain.Task

class PreviousStepPickerItem(
  private val items: List<Task>,
  private val select: (Task) -> Unit,
  private val open: MutableState<Boolean>,
  private val rooms: List<*>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // index must lie within items, or this throws.
    val task = items[index]
    // Keyed on select and task, so the handler is rebuilt only when either changes.
    val onClick = remember(select, task) { PreviousStepPickerClick(select, task, open) }
    // Only the click handler and the content are given; the other button parameters keep their defaults.
    AppTextButton(onClick) { PreviousStepPickerItemText(task, rooms) }
  }
}

/** Picks the task and closes the list. */
private class PreviousStepPickerClick(
  private val select: (Task) -> Unit,
  private val task: Task,
  private val open: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // The chosen task is passed on before the list closes.
    select(task)
    open.value = false
  }
}

@Composable
private fun PreviousStepPickerItemText(task: Task, rooms: List<*>) {
  // Entries of rooms that are not TidyRoom are dropped before the label is built.
  Text(linkedTaskOption(rooms.filterIsInstance<TidyRoom>(), task.room, taskTitle(task.id, task.title, task.custom)))
}
