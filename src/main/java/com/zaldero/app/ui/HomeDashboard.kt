/*
 * Builds home dashboard pieces in Compose: a heading row with a view-all action, a horizontally
 * scrolling strip of room tiles led by an add tile, and a per-room progress card. HomeRooms passes
 * its viewAll callback through to DashboardHeading, and tile taps call add or open with the tapped
 * room's id. HomeRoomProgress narrows the shared UiState tasks and wins to one room. It then
 * derives daily progress and a cleaning summary from them. Those derived values are recomputed
 * when the inputs, the day or the current minute from LocalCleaningMinute change.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.UiState
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.cleaningSummary
import com.zaldero.app.domain.dailyProgress
import kotlin.math.roundToInt

/**
 * The title takes weight(1f), so it fills whatever width the button leaves. This keeps the button
 * at the right edge, and a long title gives up space instead of the button.
 */
@Composable
fun DashboardHeading(title: String, viewAll: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        AppNavigationButton(viewAll) {
            Text(stringResource(R.string.view_all_rooms))
        }
    }
}

/**
 * Tiles appear as the add tile first, then one tile per room in list order. An empty list shows
 * only the add tile.
 */
@Composable
internal fun HomeRooms(rooms: List<TidyRoom>, add: () -> Unit, open: (String) -> Unit, viewAll: () -> Unit) {
    // stringResource is composable, so it is read here; the semantics lambda below is not a
    // composable scope and cannot call it.
    val addDescription = stringResource(R.string.add_room)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DashboardHeading(stringResource(R.string.label_rooms), viewAll)
        // The strip scrolls because tiles can exceed the screen width: each tile is 82dp with 14dp
        // gaps, so four tiles need 4*82 + 3*14 = 370dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
        // clip comes before clickable so the press ripple follows the rounded corners. The
        // semantics description gives this tile its spoken label.
        Column(
            modifier = Modifier
                .width(82.dp)
                .clip(RoundedCornerShape(14.dp))
                .semantics { contentDescription = addDescription }
                .clickable(role = Role.Button, onClick = add)
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .homelyPanel(RoundedCornerShape(22.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description of its own because the enclosing tile already
                // carries addDescription.
                AppIcon(AppGlyph.PLUS, null, Modifier.size(29.dp), tint = purple)
            }
            Text(
                stringResource(R.string.home_add_short),
                color = muted,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
        // Remembering the click lambda keyed on open and room keeps the same instance across
        // recompositions while neither changes, so clickable is not handed a new onClick each
        // time.
        rooms.forEach { room ->
            val openRoom = remember(open, room) { { open(room.id) } }
            Column(
                modifier = Modifier.width(82.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button, onClick = openRoom)
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(lilac),
                    contentAlignment = Alignment.Center,
                ) {
                    RoomIllustration(room.icon, Modifier.fillMaxSize())
                }
                Text(
                    if (!room.custom && room.id == "bathroom") stringResource(R.string.room_bath_short) else roomName(room),
                    color = muted,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
}

@Composable
internal fun HomeRoomProgress(room: TidyRoom, state: UiState, today: Long, open: () -> Unit) {
    // Read so that progress is recomputed as the cleaning clock ticks.
    val minute = LocalCleaningMinute.current
    // Each list is filtered once and reused until the source list or the room id changes.
    val tasks = remember(state.tasks, room.id) { state.tasks.filter { it.room == room.id } }
    val roomWins = remember(state.wins, room.id) { state.wins.filter { it.room == room.id } }
    // minute is only a remember key, not an argument, so it forces dailyProgress and
    // cleaningSummary to rerun each tick even when tasks, wins and today are unchanged.
    val progress = remember(tasks, roomWins, today, minute) { dailyProgress(tasks, roomWins, today) }
    val condition = remember(tasks, roomWins, today, minute) { cleaningSummary(tasks, roomWins, today) }
    Surface(
        onClick = open,
        modifier = Modifier.fillMaxWidth().homelyPanel(),
        shape = RoundedCornerShape(26.dp),
        color = Color.Transparent,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(roomName(room), modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                AppIcon(AppGlyph.RIGHT, null, modifier = Modifier.size(20.dp), tint = muted)
            }
            ConditionBadge(condition.status)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.completed_today), modifier = Modifier.weight(1f), color = muted, fontSize = 12.sp)
                // A room with no tasks shows a dash instead of a misleading 0%. Otherwise the
                // fraction is rounded: for example, 0.666 gives 66.6 and displays as 67%.
                Text(if (progress.total == 0) "—" else "${(progress.fraction * 100).roundToInt()}%", color = purple, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            // Passing progress as a lambda lets the indicator read the fraction when it draws.
            LinearProgressIndicator(
                progress = { progress.fraction },
                modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(4.dp)),
                color = purple,
                trackColor = lilac,
            )
            Row(verticalAlignment = Alignment.Top) {
                // The available count is formatted into the string resource, while the
                // completed/total pair on the right is built inline.
                Text(stringResource(R.string.room_available, progress.available), modifier = Modifier.weight(1f), color = muted, fontSize = 12.sp)
                Text("${progress.completed} / ${progress.total}", color = muted, fontSize = 12.sp)
            }
        }
    }
}
