/*
 * Draws one checklist row for a challenge item: a selection mark and the catalog title for
 * taskKey. Once the item is done, the title is dimmed to half alpha and struck through. The whole
 * row acts as one checkbox that reports itemId and the new state through check, and it ignores
 * taps while busy.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

private class ChallengeItemRow(
    private val itemId: String,
    private val taskKey: String,
    private val done: Boolean,
    private val busy: Boolean,
    private val check: (String, Boolean) -> Unit,
    private val palette: ChallengePalette,
) {
    @Composable
    operator fun invoke() {
        // The whole row is the touch target, and toggleable passes the negated done value, so
        // tapping a done row calls check(itemId, false). Merging descendants lets accessibility
        // read the mark and title as one checkbox.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(done, !busy, Role.Checkbox) { check(itemId, it) }
                .semantics(true) {}
                .heightIn(min = 72.dp)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            AppSelectionMark(done, Modifier.size(25.dp))
            // weight(1f) gives the title the width left after the 25dp mark and the 14dp gap.
            Text(
                catalogTitle(taskKey),
                color = if (done) palette.ink.copy(alpha = 0.5f) else palette.ink,
                style = MaterialTheme.typography.bodyLarge,
                textDecoration = if (done) TextDecoration.LineThrough else null,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
