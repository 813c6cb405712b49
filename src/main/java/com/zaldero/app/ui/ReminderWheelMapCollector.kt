/*
 * Forwards only the first element of each collected pair downstream and drops the Boolean flag.
 */
package com.zaldero.app.ui

import kotlinx.coroutines.flow.FlowCollector

class ReminderWheelMapCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        downstream.emit(value.first)
    }
}
