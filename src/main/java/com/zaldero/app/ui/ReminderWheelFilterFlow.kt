/*
 * On each collect, wraps the collector in ReminderWheelFilterCollector, so pairs with a true flag
 * never reach it.
 */
package com.zaldero.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReminderWheelFilterFlow(private val upstream: Flow<Pair<Int, Boolean>>) : Flow<Pair<Int, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Boolean>>) {
        upstream.collect(ReminderWheelFilterCollector(collector))
    }
}
