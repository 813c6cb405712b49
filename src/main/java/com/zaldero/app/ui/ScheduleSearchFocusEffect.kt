/*
 * Moves keyboard focus to the search field; call only after that field has been composed.
 */
package com.zaldero.app.ui

import androidx.compose.ui.focus.FocusRequester

internal fun scheduleSearchFocusEffect(
    focus: FocusRequester
) {
    focus.requestFocus()
}
