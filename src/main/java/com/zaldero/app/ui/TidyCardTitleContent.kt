/*
 * Shows a card title above a status line. The status line shows the done text when either flag is
 * set, and otherwise the label for the condition's status.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.CleaningStatus
import com.zaldero.app.domain.TaskCondition

@Composable
internal fun ColumnScope.TidyCardTitleContent(title: String, completed: Boolean, alreadyDone: Boolean, condition: TaskCondition) {
    // The error colour is used only when condition.status is OVERDUE and both flags are false. Any
    // other status shows conditionLabel's text in purple.
    Text(title, fontWeight = FontWeight.SemiBold, fontSize = 24.sp, lineHeight = 32.sp)
    // Either flag switches to the done text, which never takes the error colour.
    Text(
        if (completed || alreadyDone) stringResource(R.string.room_task_done) else conditionLabel(condition.status),
        color = if (condition.status == CleaningStatus.OVERDUE && !completed && !alreadyDone) MaterialTheme.colorScheme.error else purple,
        fontSize = 13.sp
    )
}
