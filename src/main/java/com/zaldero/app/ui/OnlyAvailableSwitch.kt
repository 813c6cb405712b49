/*
 * Shows the only-available-tasks switch, checked from preferences.onlyAvailableTasks in the
 * current UiState and disabled while busy is true. Toggling it goes to the view model's
 * onlyAvailable.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState

@Composable
internal fun LazyItemScope.OnlyAvailableSwitch(
    viewModel: TidyViewModel,
    state: State<UiState>,
    busy: State<Boolean>
) {
    SettingSwitch(
        title = stringResource(R.string.only_available_tasks),
        description = stringResource(R.string.only_available_description),
        checked = state.value.preferences.onlyAvailableTasks,
        enabled = !busy.value,
        save = remember(viewModel) { viewModel::onlyAvailable }
    )
}
