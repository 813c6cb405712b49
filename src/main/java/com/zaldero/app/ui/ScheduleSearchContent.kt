/*
 * Renders a task search screen: a header with a text field bound to a shared query and a close
 * button, a divider, then a lazy list of matching tasks. The caller owns the list state, query and
 * focus requester, and gets input back only through query, open and close. Each result row comes
 * from ScheduleSearchItemContent, which looks up that row's title, room name and condition.
 * Capture-free lambdas live in ScheduleSearchSlots so the same instances are reused on every
 * recomposition.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.UiState
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TaskCondition

internal class ScheduleSearchContent(
    private val listState: LazyListState,
    private val matches: List<Task>,
    private val open: (Task) -> Unit,
    private val titles: Map<String, String>,
    private val conditions: Map<String, TaskCondition>,
    private val state: UiState,
    private val query: MutableState<String>,
    private val focus: FocusRequester,
    private val close: () -> Unit
) {

    @Composable
    operator fun invoke() {

        // Safe-drawing and IME padding keep the header and list clear of system bars and the
        // on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {

                // The change handler is remembered per query state object, so the field gets the
                // same lambda on each recomposition while every keystroke is written straight into
                // query.
                AppSearchField(
                    value = query.value,
                    onValueChange = remember(query) {
                        {
                                value ->

                            query.value = value
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focus)
                )

                IconButton(
                    onClick = close,
                    content = ScheduleSearchSlots.closeIcon
                )
            }

            HorizontalDivider(
                color = MaterialTheme.colorScheme
                    .outlineVariant
                    .copy(alpha = 0.5f)
            )

            // The list builder is remembered on the five values it reads and rebuilt only when one
            // of them changes; query is not a key because the builder never reads it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = remember(
                    matches,
                    open,
                    titles,
                    conditions,
                    state
                ) {

                    {

                        // With no matches the list holds only the empty-results item, since items
                        // with a count of zero adds nothing; three matches give three task rows
                        // and no empty item.
                        if (matches.isEmpty()) {

                            item(
                                content = ScheduleSearchSlots
                                    .emptyResults
                            )
                        }

                        // Rows are keyed by task id so scroll position and item state follow a
                        // task when results reorder; lazy list keys must be unique, so matches
                        // must not repeat an id.
                        items(
                            count = matches.size,
                            key = { index ->

                                matches[index].id
                            }
                        ) { index ->
                            ScheduleSearchItemContent(
                                matches = matches,
                                open = open,
                                titles = titles,
                                conditions = conditions,
                                state = state,
                                index = index
                            )
                        }
                    }
                }
            )
        }
    }
}

/**
 * Lambdas that capture nothing, shared by every search screen.
 */
internal object ScheduleSearchSlots {
    /**
     * Both lambdas are created once, when the object initializes, so lazy content and the button
     * never see a new instance on recomposition.
     */
    val closeIcon: @Composable () -> Unit = { AppIcon(AppGlyph.CLOSE, stringResource(R.string.common_close)) }
    val emptyResults: @Composable LazyItemScope.() -> Unit = { EmptyState(stringResource(R.string.search_empty)) }
}

/**
 * One result row; tapping it hands the task to open.
 */
@Composable
internal fun ScheduleSearchItemContent(
    matches: List<Task>,
    open: (Task) -> Unit,
    titles: Map<String, String>,
    conditions: Map<String, TaskCondition>,
    state: UiState,
    index: Int,
) {
    val task = matches[index]
    // The title prefers the entry in titles and falls back to task.title; the room name is empty
    // when no room in state has the task's room id; conditions.getValue throws when the task id
    // has no entry, so every match needs a condition.
    HomeAllTaskCard(
        task,
        titles[task.id] ?: task.title,
        state.rooms.firstOrNull { it.id == task.room }?.let { roomName(it) }.orEmpty(),
        conditions.getValue(task.id),
        true,
    ) { open(task) }
}
