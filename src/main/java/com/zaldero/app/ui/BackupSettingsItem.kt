package com.zaldero.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zaldero.app.TidyViewModel
import com.zaldero.app.data.BackupState

@Composable
internal fun LazyItemScope.BackupSettingsItem(
    chooseBackupFolder: () -> Unit,
    viewModel: TidyViewModel,
    backupState: State<BackupState>,
    busy: State<Boolean>
) {
    AutomaticBackupSettings(
        state = backupState.value,
        enabled = !busy.value,
        chooseFolder = chooseBackupFolder,
        disableFolder = { viewModel.backupFolder(null) },
        backupNow = remember(viewModel) { viewModel::backupNow },
        restoreLatest = remember(viewModel) { viewModel::restoreLocal }
    )
}
