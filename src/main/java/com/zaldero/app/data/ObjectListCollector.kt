/*
 * Maps each element of an emitted entity list with model() and forwards the new list in the same
 * order; an empty list passes through as empty.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.HomeObject
import kotlinx.coroutines.flow.FlowCollector

public class ObjectListCollector(
    private val downstream: FlowCollector<List<HomeObject>>) : FlowCollector<List<ObjectEntity>> {
  override suspend fun emit(value: List<ObjectEntity>) {
    downstream.emit(value.map { it.model() })
  }
}
