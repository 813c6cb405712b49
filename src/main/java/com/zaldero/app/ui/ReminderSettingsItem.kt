/*
 * Passes reminder preferences and the notification permission state into ReminderSettings.
 * Permission requests and opening the system settings go back through the caller's callbacks.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState

@Composable
internal fun LazyItemScope.ReminderSettingsItem(
    notificationsAllowed: Boolean,
    requestNotifications: () -> Unit,
    openNotificationSettings: () -> Unit,
    viewModel: TidyViewModel,
    state: State<UiState>,
    busy: State<Boolean>
) {
    ReminderSettings(
        prefs = state.value.preferences,
        enabled = !busy.value,
        allowed = notificationsAllowed,
        request = requestNotifications,
        openSettings = openNotificationSettings,
        save = remember(viewModel) { viewModel::reminder }
    )
}
