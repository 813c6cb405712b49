/*
 * Builds the top bar of a challenge details screen as three slots in a row: a back button, a
 * centered title, and a reset button. Content must run inside a RowScope, which the caller passes
 * in. The reset button does not reset anything itself; it only sets resetOpen to true, and the
 * holder of that state reacts.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zaldero.app.R
import com.zaldero.app.domain.CleaningChallenge

internal class ChallengeDetailsHeader(
    private val challenge: CleaningChallenge,
    private val back: () -> Unit,
    private val busy: Boolean,
    private val checked: Set<String>,
    private val resetOpen: MutableState<Boolean>
) {
    @Composable
    fun Content(rowScope: RowScope) {
        // Entering the RowScope makes Modifier.weight available for the title.
        with(rowScope) {
            // Both side slots are 80dp wide, so the weighted title stays centered whatever the
            // buttons measure.
            Box(Modifier.width(80.dp), contentAlignment = Alignment.TopStart) {
                AppBackButton(onClick = back)
            }
            // A null season selects the daily label; any season selects the seasonal one.
            Text(
                text = stringResource(
                    if (challenge.season == null) R.string.challenges_daily else R.string.challenges_seasonal
                ),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            Box(Modifier.width(80.dp), contentAlignment = Alignment.CenterEnd) {
                // Enabled only when not busy and at least one entry is checked, so an empty
                // checked set keeps it disabled.
                AppTextButton(
                    onClick = remember { { resetOpen.value = true } },
                    enabled = !busy && checked.isNotEmpty()
                ) {
                    Text(stringResource(R.string.challenges_reset))
                }
            }
        }
    }
}
