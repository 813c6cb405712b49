/*
 * Forwards a folder Uri to backups.folder and suspends until that call returns.
 */
package com.zaldero.app

import android.net.Uri

internal suspend fun TidyViewModel.backupFolder(uri: Uri) {
    backups.folder(uri)
}
