/*
 * Returns the backup text from repository.exportBackup, suspending until it completes.
 */
package com.zaldero.app

internal suspend fun TidyViewModel.exportBackupText(): String = repository.exportBackup()
