/*
 * Builds the lower part of the task composer: a constraints-aware box whose content comes from
 * TaskComposerBoxContent, then a divider, then a multi-line notes field. The box receives the
 * template and name states along with a large-text flag derived from the system font scale. The
 * notes field writes its filtered text directly into the notes state.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.zaldero.app.R

@Composable
internal fun ColumnScope.TaskComposerCardNotesField(
    notes: MutableState<String>,
    enabled: Boolean,
    templateRoomId: MutableState<String?>,
    templatePicker: MutableState<Boolean>,
    name: MutableState<String>,
) {
            // Switch to the large-text layout when the system font scale is raised.
            val largeText = LocalConfiguration.current.fontScale > 1.15f
            BoxWithConstraints {
                // The comparison is strict, so a scale of exactly 1.15 keeps the normal layout and
                // 1.3 switches. Content() runs with the TaskComposerBoxContent instance as
                // receiver inside the BoxWithConstraints scope.
                with(TaskComposerBoxContent(
                    largeText = largeText,
                    enabled = enabled,
                    templateRoomId = templateRoomId,
                    templatePicker = templatePicker,
                    name = name,
                )) { Content() }
            }
            ComposerDivider()
            TextField(
                value = notes.value,
                onValueChange = remember(notes) {
                    // Drop control characters except line breaks and tabs, and cap the length.
                    { value: String -> notes.value = value.filter { !it.isISOControl() || it in "\n\r\t" }.take(2_000) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                placeholder = { Text(stringResource(R.string.composer_notes_hint)) },
                maxLines = 5,
                minLines = 2,
                colors = composerFieldColors(),
            )
}
