/*
 * Places the backup controls in the settings list and routes their actions to the view model. The
 * automatic-backup item shows the current BackupState and sends four actions to the view model:
 * choose folder, disconnect, save now and local restore. The transfer card offers export and
 * import buttons. Both pieces disable their controls while busy holds true.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.data.BackupState
@Composable
internal fun LazyItemScope.BackupSettingsItem(
    chooseBackupFolder: () -> Unit,
    viewModel: TidyViewModel,
    backupState: State<BackupState>,
    busy: State<Boolean>
) {
    // Reading backupState.value and busy.value during composition makes this item recompose
    // whenever either State changes. Disconnecting is simply a backupFolder call with null.
    AutomaticBackupSettings(
        state = backupState.value,
        enabled = !busy.value,
        chooseFolder = chooseBackupFolder,
        disconnect = { viewModel.backupFolder(null) },
        save = remember(viewModel) { viewModel::backupNow },
        restore = remember(viewModel) { viewModel::restoreLocal }
    )
}

/**
 * Export writes a JSON file that the caller's launcher asks for. Import only sets confirmImport;
 * the caller asks before a file replaces the data.
 */
@Composable
internal fun BackupTransferSettings(
    exportBackup: () -> Unit,
    busy: State<Boolean>,
    confirmImport: MutableState<Boolean>,
) {
    TidyCard {
        Text(stringResource(R.string.label_keep_a_little_backup), fontWeight = FontWeight.SemiBold)
        Caption(stringResource(R.string.label_save_your_tasks_and_progress_as_a_json_file_backups_also_work_with_the_web))
        // Export and import share the busy flag, so neither can start while another backup action
        // is running.
        AppButton(exportBackup, Modifier.fillMaxWidth(), enabled = !busy.value) {
            Text(stringResource(R.string.label_export))
        }
        AppSecondaryButton({ confirmImport.value = true }, Modifier.fillMaxWidth(), enabled = !busy.value) {
            Text(stringResource(R.string.label_import))
        }
    }
}
