/*
 * Maps each element of an emitted room entity list with model() and forwards the new list; an
 * empty list passes through as empty.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.TidyRoom
import kotlinx.coroutines.flow.FlowCollector

public class RoomListCollector(
    private val downstream: FlowCollector<List<TidyRoom>>) : FlowCollector<List<RoomEntity>> {
  override suspend fun emit(value: List<RoomEntity>) {
    downstream.emit(value.map { it.model() })
  }
}
