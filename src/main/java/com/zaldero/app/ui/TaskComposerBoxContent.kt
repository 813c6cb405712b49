/*
 * Builds a task-name composer: a single-line text field plus a template button. The button sits
 * beside the field on wide layouts, or in its own right-aligned row above it when the width is
 * under 300dp or large text is on. Field edits write into the caller-owned name state. The button
 * runs a ChooseTemplateAction built from templateRoomId and templatePicker. Content must run
 * inside BoxWithConstraintsScope because it reads maxWidth.
 */
package com.zaldero.app.ui
import com.zaldero.app.R
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller owns all three MutableState holders; enabled gates both the field and the button.
 */
internal class TaskComposerBoxContent(
    private val largeText: Boolean,
    private val enabled: Boolean,
    private val templateRoomId: MutableState<String?>,
    private val templatePicker: MutableState<Boolean>,
    private val name: MutableState<String>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // On narrow widths or with large text the template button gets its own row above the field
        val narrow = maxWidth < 300.dp || largeText
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (narrow) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keyed on both state holders, so the click action is rebuilt only when the
                    // caller passes different holders, not on every recomposition.
                    val templateClick = remember(
                        templateRoomId,
                        templatePicker
                    ) { ChooseTemplateAction(templateRoomId, templatePicker) }
                    TemplateButton(enabled, templateClick)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Modifier.weight(1f) lets the field fill whatever width the trailing button
                // leaves in the wide layout.
                TextField(
                    value = name.value,
                    onValueChange = remember(name) {
                        {
                                // Control characters are dropped before the 90-character cap, so
                                // the cap counts only kept characters; pasting "Buy\nmilk" stores
                                // "Buymilk".
                                value -> name.value = value.filterNot(Char::isISOControl).take(90)
                        }
                    },
                    enabled = enabled,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.titleLarge,
                    placeholder = { Text("Task name") },
                    colors = composerFieldColors(),
                    modifier = Modifier.weight(1f),
                )
                // This is the exact complement of the narrow branch, so the button is composed
                // once in either layout.
                if (!narrow) {
                    val templateClick = remember(
                        templateRoomId,
                        templatePicker
                    ) { ChooseTemplateAction(templateRoomId, templatePicker) }
                    TemplateButton(enabled, templateClick)
                }
            }
        }
    }
}

/** Opens the template list that fills in the task name. */
@Composable
internal fun TemplateButton(enabled: Boolean, onClick: () -> Unit) {
    // enabled is passed through, so the button turns off whenever the field does.
    AppTextButton(onClick, enabled = enabled) {
        AppIcon(AppGlyph.LAYERS, null, Modifier.size(18.dp))
        Text(stringResource(R.string.composer_choose_template), Modifier.padding(start = 6.dp))
    }
}
