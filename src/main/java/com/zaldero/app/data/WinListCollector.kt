/*
 * Maps each element of an emitted win entity list with model() and forwards the new list; an empty
 * list passes through as empty.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.Win
import kotlinx.coroutines.flow.FlowCollector

public class WinListCollector(
    private val downstream: FlowCollector<List<Win>>) : FlowCollector<List<WinEntity>> {
  override suspend fun emit(value: List<WinEntity>) {
    downstream.emit(value.map { it.model() })
  }
}
