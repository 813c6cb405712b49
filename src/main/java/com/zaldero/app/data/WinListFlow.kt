/*
 * A cold flow of wins: each collect call collects the upstream entity flow again and passes every
 * list through a WinListCollector.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.Win
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class WinListFlow(
    private val upstream: Flow<List<WinEntity>>) : Flow<List<Win>> {
  override suspend fun collect(collector: FlowCollector<List<Win>>) {
    upstream.collect(WinListCollector(collector))
  }
}
