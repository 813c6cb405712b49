/*
 * Saved backup copies plus external-folder and error flags, empty or false by default.
 */
package com.zaldero.app.data

data class BackupState(
    val copies: List<SavedBackup> = emptyList(),
    val externalFolder: Boolean = false,
    val error: Boolean = false,
)
