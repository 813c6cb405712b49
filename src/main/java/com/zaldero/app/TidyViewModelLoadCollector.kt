/*
 * Publishes each collected UiState into the view model's mutableState, replacing the previous
 * value.
 */
package com.zaldero.app

import kotlinx.coroutines.flow.FlowCollector

class TidyViewModelLoadCollector(private val viewModel: TidyViewModel) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        viewModel.mutableState.value = value
    }
}
