/*
 * Remembers a callback that sets the open-swipe id to null, closing whichever row was swiped open.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun rememberClearSwipeAction(scheduleSwipeOpen: MutableState<String?>): () -> Unit = remember(scheduleSwipeOpen) { { scheduleSwipeOpen.value = null } }
