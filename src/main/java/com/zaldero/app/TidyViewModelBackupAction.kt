/*
 * Runs the given suspending block once, directly in the caller's coroutine.
 */
package com.zaldero.app

internal suspend fun runBackupAction(block: suspend () -> Unit) {
    block()
}
