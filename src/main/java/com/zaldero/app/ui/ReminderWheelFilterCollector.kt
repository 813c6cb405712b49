/*
 * Passes a pair downstream only when its flag is false, and drops any pair whose flag is true.
 */
package com.zaldero.app.ui

import kotlinx.coroutines.flow.FlowCollector

class ReminderWheelFilterCollector(
    private val downstream: FlowCollector<Pair<Int, Boolean>>,
) : FlowCollector<Pair<Int, Boolean>> {
    override suspend fun emit(value: Pair<Int, Boolean>) {
        if (!value.second) downstream.emit(value)
    }
}
