/*
 * Shows the mascot-animations switch, checked from the current UiState preferences and disabled
 * while busy is true. Toggling it goes to the view model's mascotAnimations.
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
internal fun LazyItemScope.MascotAnimationsSwitch(
    viewModel: TidyViewModel,
    state: State<UiState>,
    busy: State<Boolean>
) {
    SettingSwitch(
        title = stringResource(R.string.mascot_animations),
        description = stringResource(R.string.mascot_animations_description),
        checked = state.value.preferences.mascotAnimations,
        enabled = !busy.value,
        save = remember(viewModel) { viewModel::mascotAnimations }
    )
}
