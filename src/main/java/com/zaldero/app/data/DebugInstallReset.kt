/*
 * Returns true only in debug builds when a positive install stamp differs from the saved stamp, a
 * null saved stamp included.
 */
package com.zaldero.app.data

fun shouldResetDebugInstall(
    debug: Boolean,
    savedStamp: Long?,
    installedStamp: Long
): Boolean = debug && installedStamp > 0L && savedStamp != installedStamp
