/*
 * A cold flow of rooms: each collect call collects the upstream entity flow again and passes every
 * list through a RoomListCollector.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.TidyRoom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class RoomListFlow(
    private val upstream: Flow<List<RoomEntity>>) : Flow<List<TidyRoom>> {
  override suspend fun collect(collector: FlowCollector<List<TidyRoom>>) {
    upstream.collect(RoomListCollector(collector))
  }
}
