/*
 * Hands each collected index to the latest selection callback, but skips an index equal to the
 * current value.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ReminderWheelCollector(
    private val currentValue: State<Int>,
    private val currentSelect: State<(Int) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value != currentValue.value) currentSelect.value.invoke(value)
    }
}
