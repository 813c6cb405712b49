/*
 * Draws a full-screen challenge details page on the palette background and, while the shared
 * resetOpen flag is true, a confirmation dialog on top of it. ChallengeDetailsContent builds the
 * page from the same values. Confirming the dialog clears the flag and then calls reset.
 * Cancelling or dismissing only clears the flag.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zaldero.app.domain.ChallengeGroup
import com.zaldero.app.domain.CleaningChallenge
import java.time.LocalDate

private class ChallengeDetailsBody(
    private val challenge: CleaningChallenge,
    private val back: () -> Unit,
    private val busy: Boolean,
    private val checked: Set<String>,
    private val resetOpen: MutableState<Boolean>,
    private val groupId: MutableState<String?>,
    private val shownGroup: ChallengeGroup?,
    private val group: ChallengeGroup,
    private val animations: Boolean,
    private val date: java.time.LocalDate,
    private val check: (String, Boolean) -> Unit,
    private val palette: ChallengePalette,
    private val reset: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Surface(Modifier.fillMaxSize(), color = palette.background) {
            ChallengeDetailsContent(palette, challenge, back, busy, checked, resetOpen, groupId, shownGroup, group, animations, date, check)()
        }
        // Only resetOpen decides whether the dialog shows. Every button and an outside dismiss set
        // it back to false, so the dialog closes on any of them.
        if (resetOpen.value) {
            // Confirm is disabled while busy, so reset cannot start again during a pending
            // operation. Cancel stays enabled.
            AlertDialog(
                onDismissRequest = { resetOpen.value = false },
                title = { Text("Start over?") },
                text = { Text("This clears checkmarks for this challenge today only.") },
                confirmButton = { AppTextButton(onClick = { resetOpen.value = false; reset() }, enabled = !busy) { Text("Start over") } },
                dismissButton = { AppTextButton(onClick = { resetOpen.value = false }) { Text("Cancel") } }
            )
        }
    }
}
