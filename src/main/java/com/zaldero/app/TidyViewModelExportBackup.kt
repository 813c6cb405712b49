/*
 * Hands the exported backup text to the caller's write function once.
 */
package com.zaldero.app

internal suspend fun TidyViewModel.writeExportedBackup(write: (String) -> Unit, exported: String) {
    write(exported)
}
