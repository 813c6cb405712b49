/*
 * A composable lambda object that draws the OK button for a date dialog. On click it turns the
 * picker's selected UTC millisecond value into an epoch-day count, stores that in day, and then
 * clears the datePicker flag. The button stays disabled while nothing is selected.
 */
package com.zaldero.app.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R
import java.time.Instant
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickerConfirmButton(
    val picker: DatePickerState,
    val day: MutableLongState,
    val datePicker: MutableState<Boolean>
): (@Composable () -> Unit) {
@Composable override fun invoke() {
        // Reading the millis in UTC keeps the calendar day the picker chose. For example,
        // 86_400_000 ms gives 1970-01-02, so day becomes 1.
        AppTextButton(
            onClick = { picker.selectedDateMillis?.let { day.longValue = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toEpochDay() }; datePicker.value = false },
            enabled = picker.selectedDateMillis != null
        ) { Text(stringResource(R.string.label_ok)) }
}
}
