/*
 * Wraps chooseTemplate as a no-argument function that passes it the two template picker states
 * held at construction.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.MutableState

internal class ChooseTemplateAction(private val templateRoomId: MutableState<String?>, private val templatePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = chooseTemplate(templateRoomId, templatePicker)
}
