/*
 * Maps each element of an emitted task entity list with model() and forwards the new list; an
 * empty list passes through as empty.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.Task
import kotlinx.coroutines.flow.FlowCollector

public class TaskListCollector(
    private val downstream: FlowCollector<List<Task>>) : FlowCollector<List<TaskEntity>> {
  override suspend fun emit(value: List<TaskEntity>) {
    downstream.emit(value.map { it.model() })
  }
}
