/*
 * A cold flow of home objects: each collect call collects the upstream entity flow again and
 * passes every list through an ObjectListCollector.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.HomeObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class ObjectListFlow(
    private val upstream: Flow<List<ObjectEntity>>) : Flow<List<HomeObject>> {
  override suspend fun collect(collector: FlowCollector<List<HomeObject>>) {
    upstream.collect(ObjectListCollector(collector))
  }
}
