package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zaldero.app.domain.CleaningChallenge

/**
 * Extends BoxWithConstraintsScope so maxWidth is the space given to this body, not the whole
 * screen.
 */
@Composable
internal fun BoxWithConstraintsScope.ChallengeDetailsBody(
    challenge: CleaningChallenge,
    groupId: MutableState<String?>,
    checked: Set<String>,
    palette: ChallengePalette,
) {
    // Narrow screens and large font scales get a single column of group cards.
    val singleColumn = maxWidth < 320.dp || LocalDensity.current.fontScale > 1.3f
    val columns = if (singleColumn) 1 else 2
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Five groups in two columns give rows of 2, 2 and 1; no groups gives an empty column.
        challenge.groups.chunked(columns).forEach { rowGroups ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                rowGroups.forEach { group ->
                    // Checked entries are stored as "<groupId>:<taskKey>".
                    val done = group.taskKeys.count { checked.contains("${group.id}:$it") }
                    Surface(
                        onClick = { groupId.value = group.id },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(24.dp),
                        color = Color.White.copy(alpha = 0.88f),
                    ) {
                        Text(
                            "$done/${group.taskKeys.count()}",
                            modifier = Modifier.padding(12.dp),
                            color = palette.ink,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
