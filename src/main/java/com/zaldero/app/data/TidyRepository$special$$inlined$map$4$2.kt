package com.zaldero.app.data

import com.zaldero.app.domain.Win
import kotlinx.coroutines.flow.FlowCollector

public class WinListCollector<T>(
    private val downstream: FlowCollector<List<Win>>) : FlowCollector<List<WinEntity>> {
  override suspend fun emit(`value`: List<WinEntity>) {
    // Preserves order, and an empty entity list produces an empty win list.
    val mapped = value.map { it.model() }
    downstream.emit(mapped)
  }
}
