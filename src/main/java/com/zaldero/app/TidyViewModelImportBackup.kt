package com.zaldero.app

import androidx.datastore.preferences.core.Preferences

import java.io.ByteArrayOutputStream
import java.io.InputStream

// Reads the backup (at most 5,000,000 bytes) and snapshots the current data before importing it.
internal suspend fun TidyViewModel.importBackupFile(open: () -> InputStream?): Preferences {
    // Throws if open returns null; the size check runs before each write, so more than 5,000,000
    // bytes never buffer.
    val encoded = requireNotNull(open()).use { input -> ByteArrayOutputStream().also { out -> val buffer = ByteArray(DEFAULT_BUFFER_SIZE); var read: Int; while (input.read(buffer).also { count -> read = count } >= 0) { require(out.size() + read <= 5_000_000); out.write(buffer, 0, read) } }.toString("UTF-8") }
    // Runs before the import, so it captures the pre-import data.
    backups.snapshot(true, false)
    return repository.importBackup(encoded)
}
