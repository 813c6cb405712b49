/*
 * Jumps the results list to its first item without animation, suspending until done.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scheduleSearchScrollEffect(
    listState: LazyListState
) {
    listState.scrollToItem(0)
}
