package com.zaldero.app.data

import com.zaldero.app.domain.HomeObject
import kotlinx.coroutines.flow.FlowCollector

public class ObjectListCollector<T>(
    private val downstream: FlowCollector<List<HomeObject>>) : FlowCollector<List<ObjectEntity>> {
  override suspend fun emit(`value`: List<ObjectEntity>) {
    // Keeps the upstream order, and an empty list still reaches downstream as an empty list.
    val mapped = value.map { it.model() }
    downstream.emit(mapped)
  }
}
