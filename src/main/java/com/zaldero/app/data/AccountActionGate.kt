/*
 * Runs account actions one at a time, keeping a busy flag and the last failure in a shared state
 * flow.
 */
package com.zaldero.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AccountActionGate(
    private val state: MutableStateFlow<GoogleAccountState>,
    private val issueForError: (Exception) -> AccountIssue?
) {
    suspend fun run(block: suspend () -> Unit): Boolean {
        // A call made while busy returns false without running its block.
        if (state.value.busy) return false
        // Starting an action clears the issue left by the previous one.
        state.update { it.copy(busy = true, issue = null) }
        return try {
            block()
            true
        } catch (error: Exception) {
            // Cancellation is rethrown rather than recorded as an issue; the finally block still
            // clears busy.
            if (error is CancellationException) throw error
            state.update { it.copy(issue = issueForError(error)) }
            false
        } finally {
            state.update { it.copy(busy = false) }
        }
    }
}
