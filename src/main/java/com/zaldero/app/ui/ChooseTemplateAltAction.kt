/*
 * Private copy of the same wrapper: invoking it hands the stored template room and picker states
 * to chooseTemplate.
 */
package com.zaldero.app.ui

import androidx.compose.runtime.MutableState

private class ChooseTemplateAltAction(private val templateRoomId: MutableState<String?>, private val templatePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = chooseTemplate(templateRoomId, templatePicker)
}
