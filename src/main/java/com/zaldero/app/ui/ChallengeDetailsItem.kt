/*
 * Renders one challenge group as a column with a tinted round badge holding the group's glyph, the
 * group's title, and a progress row with a trailing arrow. The group id picks both glyph and
 * title, and every accent color comes from the passed palette.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldero.app.R
import com.zaldero.app.domain.ChallengeGroup

/**
 * completedCount is shown as given and is not checked against the task total, so 3 with five task
 * keys reads as the challenge_progress text filled with 3 and 5.
 */
@Composable
private fun ChallengeDetailsItem(palette: ChallengePalette, group: ChallengeGroup, completedCount: Int) {
    // The 180dp minimum height keeps items tall even when the title is short.
    Column(
        modifier = Modifier
            .heightIn(min = 180.dp)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The badge uses the accent at 10% alpha so the full-accent glyph stands out against it.
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(palette.accent.copy(alpha = 0.10f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            AppIcon(
                challengeGlyph(group.id),
                null,
                Modifier.size(26.dp),
                palette.accent
            )
        }
        Text(challengeGroupTitle(group.id), style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Weight 1f gives the text all leftover row width, which pushes the arrow to the row's
            // end.
            Text(
                stringResource(R.string.challenge_progress, completedCount, group.taskKeys.size),
                modifier = Modifier.weight(1f),
                color = palette.accent,
                fontSize = 12.sp
            )
            AppIcon(
                AppGlyph.RIGHT,
                null,
                Modifier.size(18.dp),
                palette.accent
            )
        }
    }
}
