/*
 * A cold flow of tasks: each collect call collects the upstream entity flow again and passes every
 * list through a TaskListCollector.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.Task
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class TaskListFlow(
    private val upstream: Flow<List<TaskEntity>>) : Flow<List<Task>> {
  override suspend fun collect(collector: FlowCollector<List<Task>>) {
    upstream.collect(TaskListCollector(collector))
  }
}
