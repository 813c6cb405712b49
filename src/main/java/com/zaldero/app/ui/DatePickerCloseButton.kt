/*
 * A composable lambda object that draws a cancel text button. Clicking it only sets the shared
 * datePicker flag to false and leaves any date value untouched.
 */
package com.zaldero.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R

internal class DatePickerCloseButton(
    val datePicker: MutableState<Boolean>
): (@Composable () -> Unit) {
@Composable override fun invoke() {
        AppTextButton(
            onClick = { datePicker.value = false }
        ) { Text(stringResource(R.string.label_cancel)) }
}
}
