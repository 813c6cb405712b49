package com.zaldero.app.ui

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
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val task = items[index]
    // Rebuilt only when select or task changes, so recompositions reuse the same handler.
    val onClick = remember(select, task) { PreviousStepPickerClick(select, task, open) }
    // Only the click handler and the content are given; the other button parameters keep their defaults.
    AppTextButton(onClick) { PreviousStepPickerItemText(task, rooms) }
  }
}
