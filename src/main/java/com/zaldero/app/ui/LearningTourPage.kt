/*
 * Renders a step-by-step learning tour in Compose, one page per TourStage entry. LearningTour owns
 * the saveable state: the current step index, the chosen room type and a SaveableStateHolder. For
 * each page index that LearningTransition requests, it builds a LearningTourPage and invokes it. A
 * page compares its index with the step to decide whether it is active, and its button either
 * writes the next step back into the shared state or calls finished on the last stage. The rooms
 * example writes the room type and the tasks example reads it, so a choice made on one page
 * carries over to the next.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.domain.TourStage

/**
 * Content of a single learning tour page; each page keeps its own saveable state.
 */
internal class LearningTourPage(
    private val holder: SaveableStateHolder,
    private val step: Int,
    private val motion: Boolean,
    private val finished: () -> Unit,
    private val savedStepState: MutableIntState,
    private val roomTypeState: MutableState<String>
) {
    @Composable
    operator fun invoke(page:Int) {
        // Keying by page means anything a page keeps with rememberSaveable, such as its scroll
        // position, is stored separately for each page and restored when that page returns.
        holder.SaveableStateProvider(page) {
            // Clamping keeps the index inside the entries. With the three stages the when blocks
            // cover, page 5 shows index 2 and page -1 shows index 0.
            val shown = TourStage.entries[page.coerceIn(TourStage.entries.indices)]
            // Only the page that matches the current step is active, and it animates only when
            // motion is also on. Any other page, such as one still drawn during the transition,
            // stays still and keeps its button disabled.
            val active = page==step
            val pageMotion = motion && active
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    stringResource(
                        when (shown) {
                            TourStage.ROOMS -> R.string.guide_tour_rooms_title
                            TourStage.TASKS -> R.string.guide_tour_tasks_title
                            TourStage.FINISH -> R.string.guide_tour_finish_title
                        }
                    ),
                    style = MaterialTheme.typography.headlineSmall
                )
                LearningHint(
                    stringResource(
                        when (shown) {
                            TourStage.ROOMS -> R.string.guide_tour_rooms_help
                            TourStage.TASKS -> R.string.guide_tour_tasks_help
                            TourStage.FINISH -> R.string.guide_tour_finish_help
                        }
                    )
                )
                // The weight makes this column take the height left between the header and the
                // footer, and it scrolls on its own. The demo note and the button therefore stay
                // fixed while long content scrolls.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    when (shown) {
                        TourStage.ROOMS -> {
                            // The choice goes into state owned by LearningTour rather than page
                            // state, so it outlives this page and is the value the tasks page
                            // later receives.
                            LearningRoomExample(roomTypeState.value, active, pageMotion) {
                                roomTypeState.value = it
                            }
                            Text(
                                stringResource(
                                    R.string.guide_selected_room,
                                    roomTypeName(roomTypeState.value)
                                ),
                                color = purple,
                                style = MaterialTheme.typography.titleSmall
                            )
                            LearningInfoCard(
                                0,
                                AppGlyph.SEARCH,
                                stringResource(R.string.search_all),
                                stringResource(R.string.guide_room_search_help),
                                pageMotion
                            )
                        }

                        TourStage.TASKS -> {
                            // Shows the room type that was picked on the rooms page.
                            LearningTasksExample(roomTypeState.value, active)
                        }

                        TourStage.FINISH -> {
                            LearningSuccessHero(pageMotion)
                            LearningInfoCard(
                                0,
                                AppGlyph.ROOMS,
                                stringResource(R.string.guide_tip_rooms_title),
                                stringResource(R.string.guide_tip_rooms_body),
                                pageMotion
                            )
                            LearningInfoCard(
                                1,
                                AppGlyph.LOCK,
                                stringResource(R.string.guide_tip_backup_title),
                                stringResource(R.string.guide_tip_backup_body),
                                pageMotion
                            )
                        }
                    }
                }
                Text(
                    stringResource(R.string.guide_demo_note),
                    color = muted,
                    style = MaterialTheme.typography.bodySmall
                )
                // The click uses step rather than page, which is sound only because the button is
                // enabled on the active page alone. With three stages, step 0 becomes 1, step 1
                // becomes 2, and step 2 calls finished.
                AppButton(
                    onClick = {
                        // The last stage ends the tour, any other moves on to the next stage.
                        if (step == TourStage.entries.lastIndex) {
                            finished()
                        } else {
                            savedStepState.intValue = step + 1
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = active
                ) { ButtonLabel(shown) }
            }
        }
    }
}

/**
 * ROOMS and TASKS both get the "next" label. FINISH gets the label that ends the tour.
 */
@Composable
private fun ButtonLabel(stage: TourStage) = Text(
    stringResource(
        when (stage) {
            TourStage.ROOMS, TourStage.TASKS -> R.string.tutorial_next
            TourStage.FINISH -> R.string.action_finish_tour
        }
    )
)

/**
 * The learning tour: one LearningTourPage per TourStage under a progress bar. The last page calls
 * finished.
 */
@Composable
fun LearningTour(motion: Boolean, finished: () -> Unit) {
    // The step starts at index 0, the first TourStage entry. Using rememberSaveable keeps both the
    // step and the room type through recreation such as rotation.
    val step = rememberSaveable { mutableIntStateOf(0) }
    val roomType = rememberSaveable { mutableStateOf("kitchen") }
    // A single holder serves every page, so each page's saved state survives while that page is
    // off screen.
    val holder = rememberSaveableStateHolder()
    Surface(Modifier.fillMaxSize(), color = background) {
        Column(
            Modifier
                .fillMaxSize()
                .homelyBackdrop()
                .safeDrawingPadding()
                .padding(appPageInset),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            LearningProgress(step.intValue, TourStage.entries.size, motion)
            // A new LearningTourPage is built on every call. It receives the current step as a
            // plain value for comparison and the same step state as the target its button writes
            // to.
            LearningTransition(step.intValue, motion, Modifier.weight(1f).fillMaxWidth()) { page ->
                LearningTourPage(holder, step.intValue, motion, finished, step, roomType)(page)
            }
        }
    }
}
