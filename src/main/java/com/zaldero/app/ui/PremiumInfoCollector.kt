/*
 * Sets the premium info flag on every emission, opening it when premium restrictions are enabled
 * and closing it otherwise.
 */
package com.zaldero.app.ui

import com.zaldero.app.UiState

internal class PremiumInfoCollector(
    private val state: androidx.compose.runtime.State<UiState>,
    private val premiumInfoOpen: androidx.compose.runtime.MutableState<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        premiumInfoOpen.value = state.value.premium.restrictionsEnabled
    }
}
