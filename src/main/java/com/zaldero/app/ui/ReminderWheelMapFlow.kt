/*
 * On each collect, wraps the collector in ReminderWheelMapCollector, which turns each pair into
 * its first value.
 */
package com.zaldero.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReminderWheelMapFlow(private val upstream: Flow<Pair<Int, Boolean>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ReminderWheelMapCollector(collector))
    }
}
