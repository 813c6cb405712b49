/*
 * Shows each emitted string resource id as a snackbar; emit suspends until that snackbar is
 * dismissed, so messages queue.
 */
package com.zaldero.app.ui

internal class SnackbarMessageCollector(
    private val snackbar: androidx.compose.material3.SnackbarHostState,
    private val context: android.content.Context,
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        snackbar.showSnackbar(context.getString(value))
    }
}
