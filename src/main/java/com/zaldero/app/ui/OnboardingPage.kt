/*
 * Renders one onboarding page for the stage at a given index, along with a setup summary card and
 * a reusable checklist of suggested room tasks. OnboardingPage shows a heading and a hint, then a
 * body for that stage, then a footer button for that stage. The text and choice holders it
 * receives (name, objectDraft, icon, roomId and step) belong to the caller; this page only reads
 * and writes them. Each advancing button calls a TidyViewModel method and passes a callback that
 * writes the next number into step, so step changes only if the view model runs that callback.
 */
package com.zaldero.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState
import com.zaldero.app.domain.SetupStage
import com.zaldero.app.domain.Task
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.templatesForRoom
import java.util.UUID

/**
 * Implements the composable function type, so a caller can create one instance per page and invoke
 * it like any composable lambda. The page and stage arguments are compared to decide whether this
 * page is the live one.
 */
internal class OnboardingPage(
    private val page: Int,
    private val stage: SetupStage,
    private val busy: Boolean,
    private val motion: Boolean,
    private val viewModel: TidyViewModel,
    private val name: MutableState<String>,
    private val step: MutableIntState,
    private val objectDraft: MutableState<String>,
    private val room: TidyRoom?,
    private val icon: MutableState<String>,
    private val roomId: MutableState<String>,
    private val uiState: UiState,
    private val savedTasks: Int,
    private val finished: () -> Unit,
    private val photo: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The page must be between 0 and SetupStage.entries.size - 1. Any other value throws
        // IndexOutOfBoundsException before anything is drawn.
        val shown = SetupStage.entries[page]
        // A page that is not the current stage still renders, but every control on it is disabled.
        // While busy is true, the current page is disabled too.
        val active = shown == stage && !busy
        // Animations run only on the page that matches the current stage, and only when motion is
        // allowed.
        val pageMotion = motion && shown == stage
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both `when` blocks are expressions over the enum, so they must cover every
            // SetupStage. Adding a stage will not compile until each block maps it to a string.
            Text(
                stringResource(
                    when (shown) {
                        SetupStage.PROFILE -> R.string.onboard_profile
                        SetupStage.OVERVIEW -> R.string.onboard_intro
                        SetupStage.OBJECT -> R.string.guide_object_title
                        SetupStage.ROOM -> R.string.onboard_room
                        SetupStage.TASKS -> R.string.onboard_tasks
                        SetupStage.READY -> R.string.onboard_ready
                    }
                ),
                style = MaterialTheme.typography.headlineSmall,
            )
            // READY uses onboard_ready_body here. OnboardingReadyCard shows the same string again
            // inside the READY body.
            LearningHint(
                stringResource(
                    when (shown) {
                        SetupStage.PROFILE -> R.string.guide_profile_help
                        SetupStage.OVERVIEW -> R.string.guide_overview_help
                        SetupStage.OBJECT -> R.string.guide_object_help
                        SetupStage.ROOM -> R.string.guide_room_help
                        SetupStage.TASKS -> R.string.guide_tasks_help
                        SetupStage.READY -> R.string.onboard_ready_body
                    }
                )
            )
            // Each body takes weight(1f), so it fills the leftover height and the footer button
            // stays at the bottom instead of being pushed off screen.
            when (shown) {
                SetupStage.PROFILE -> Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The avatar uses the saved photo path but the name still being typed in
                    // name.value, so initials can update before the name is saved.
                    ProfileAvatar(uiState.preferences.photoPath, name.value, Modifier.size(104.dp))
                    AppSecondaryButton(
                        onClick = { photo.launch(arrayOf("image/*")) },
                        enabled = active,
                    ) { Text(stringResource(R.string.action_choose_photo)) }
                    // The typed name is only saved when the PROFILE footer button sends it to
                    // onboardingProfile. Control characters are removed before the 30-character
                    // cap, so pasting 35 characters that include 5 newlines keeps all 30 visible
                    // characters.
                    AppTextField(
                        value = name.value,
                        onValueChange = {
                            // Drop control characters and cap the name at 30 characters.
                            name.value = it.filter { char -> !char.isISOControl() }.take(30)
                        },
                        label = { Text(stringResource(R.string.assistant_name)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = active,
                    )
                }
                SetupStage.OVERVIEW -> Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    LearningInfoCard(
                        0,
                        AppGlyph.HOME,
                        stringResource(R.string.guide_flow_home_title),
                        stringResource(R.string.guide_flow_home_body),
                        pageMotion,
                    )
                    LearningInfoCard(
                        1,
                        AppGlyph.CHECK,
                        stringResource(R.string.guide_flow_tasks_title),
                        stringResource(R.string.guide_flow_tasks_body),
                        pageMotion,
                    )
                }
                SetupStage.OBJECT -> Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The object card edits the caller-owned draft, which the OBJECT footer button
                    // later sends to addObject.
                    ObjectSetupCard(objectDraft.value, { objectDraft.value = it }, active)
                }
                SetupStage.ROOM -> {
                    // With no room yet, the user picks a room type into icon. With a room, it is
                    // shown read-only with a fixed selected mark, and the button keeps it.
                    if (room == null) {
                        RoomTypeChoices(
                            selected = icon.value,
                            enabled = active,
                            motion = pageMotion,
                            modifier = Modifier.weight(1f),
                        ) { icon.value = it }
                    } else {
                        Column(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .homelyPanel(RoundedCornerShape(28.dp))
                                    .padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The illustration is chosen from the stored room's icon, not from
                                // the icon choice state.
                                RoomIllustration(
                                    room.icon,
                                    Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(1.2f)
                                        .clip(RoundedCornerShape(20.dp)),
                                )
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        roomName(room),
                                        style = MaterialTheme.typography.titleLarge,
                                        modifier = Modifier.weight(1f),
                                    )
                                    AppSelectionMark(selected = true)
                                }
                                Text(
                                    stringResource(R.string.guide_existing_room),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = muted,
                                    modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 10.dp),
                                )
                            }
                        }
                    }
                    // This button covers both cases. Keeping a room calls onboardingStep(3).
                    // Creating one passes the chosen icon and false to onboardingRoom, which hands
                    // back the new id. The id is stored in roomId before step is set to 3.
                    AppButton(
                        {
                            if (room != null) {
                                viewModel.onboardingStep(3) { step.intValue = 3 }
                            } else {
                                viewModel.onboardingRoom(icon.value, false) { id ->
                                    roomId.value = id
                                    step.intValue = 3
                                }
                            }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = active,
                    ) {
                        // The label follows the same room null check as the click handler, so the
                        // text always matches the action.
                        Text(stringResource(if (room == null) R.string.action_create_room else R.string.action_keep_room))
                    }
                }
                SetupStage.TASKS -> {
                    // If room is null, the TASKS page shows only its heading and hint, with no
                    // list and no buttons.
                    room?.let {
                        // Since customOnly is false, any task in this room with a suggestion's
                        // title hides that suggestion, whether the task is custom or not.
                        TaskSelectionContent(
                            room = it,
                            enabled = active,
                            modifier = Modifier.weight(1f),
                            existingTasks = uiState.tasks,
                            customOnly = false,
                        ) { tasks ->
                            viewModel.addSelectedTasks(tasks, true) { step.intValue = 4 }
                        }
                        // The skip button appears only when some tasks are already saved.
                        // savedTasks is passed twice: once to pick the plural form and once as the
                        // number shown in the text.
                        if (savedTasks > 0) {
                            AppSecondaryButton(
                                { viewModel.onboardingStep(4) { step.intValue = 4 } },
                                Modifier.fillMaxWidth(),
                                enabled = active,
                            ) {
                                // For example, savedTasks = 3 picks the "other" plural form and
                                // fills in 3.
                                Text(pluralStringResource(R.plurals.onboarding_skip_saved_tasks, savedTasks, savedTasks))
                            }
                        }
                    }
                }
                SetupStage.READY -> Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    LearningSuccessHero(pageMotion)
                    TidyCard {
                        OnboardingReadyCard(uiState, room, savedTasks)
                    }
                    LearningInfoCard(
                        0,
                        AppGlyph.CALENDAR,
                        stringResource(R.string.label_schedule),
                        stringResource(R.string.guide_tour_finish_help),
                        pageMotion,
                    )
                }
            }
            // This is the footer button. ROOM and TASKS show Unit here because their buttons are
            // part of their bodies above.
            when (shown) {
                SetupStage.PROFILE -> AppButton(
                    {
                        // The name is trimmed before saving, and the button stays disabled while
                        // the name is blank. So "  Ana " is saved as "Ana", and "   " cannot be
                        // submitted.
                        viewModel.onboardingProfile(name.value.trim()) { step.intValue = 1 }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = active && name.value.isNotBlank(),
                ) { Text(stringResource(R.string.action_continue)) }
                SetupStage.OVERVIEW -> AppButton(
                    { viewModel.onboardingStep(2) { step.intValue = 2 } },
                    Modifier.fillMaxWidth(),
                    enabled = active,
                ) { Text(stringResource(R.string.action_continue)) }
                SetupStage.OBJECT -> AppButton(
                    {
                        // The callback is empty, so this page never changes step after adding an
                        // object. Any change of page must come through a new stage value.
                        viewModel.addObject(objectDraft.value) {}
                    },
                    Modifier.fillMaxWidth(),
                    enabled = active && objectDraft.value.isNotBlank(),
                ) { Text(stringResource(R.string.action_create_object)) }
                SetupStage.ROOM -> Unit
                SetupStage.TASKS -> Unit
                // finished is passed straight to finishOnboarding, which decides when to call it.
                SetupStage.READY -> AppButton(
                    { viewModel.finishOnboarding(finished) },
                    Modifier.fillMaxWidth(),
                    enabled = active,
                ) { Text(stringResource(R.string.action_finish_tour)) }
            }
        }
    }
}

/**
 * Summarises the result of setup: a titled greeting, the shared ready text, the room if there is
 * one, the number of objects and the number of saved tasks.
 */
@Composable
private fun OnboardingReadyCard(uiState: UiState, room: TidyRoom?, savedTasks: Int) {
    // A blank display name, including one that is only spaces, falls back to the app name.
    val displayName = uiState.preferences.displayName.ifBlank {
        stringResource(R.string.app_name)
    }
    // savedTasks picks the plural form. The format arguments are the display name and then the
    // count, in that order.
    Text(
        pluralStringResource(R.plurals.onboarding_helper_title, savedTasks, displayName, savedTasks),
        style = MaterialTheme.typography.headlineSmall,
    )
    LearningHint(stringResource(R.string.onboard_ready_body))
    // The room row is left out entirely when no room exists.
    room?.let {
        AppKeyValueWellRow(
            keyPart = stringResource(R.string.label_room),
            value = roomName(it),
        )
    }
    AppKeyValueWellRow(
        keyPart = stringResource(R.string.label_setup_step_objects),
        value = uiState.objects.size.toString(),
    )
    AppKeyValueWellRow(
        keyPart = stringResource(R.string.label_setup_step_routine),
        value = pluralStringResource(
            R.plurals.onboarding_saved_task_count,
            savedTasks,
            savedTasks,
        ),
    )
}

/**
 * The suggested tasks for room as a checklist. Suggestions whose title the room already has are
 * left out (with customOnly, only the room's custom tasks count). The button hands the checked
 * suggestions to select as new custom tasks of room.
 */
@Composable
internal fun TaskSelectionContent(
    room: TidyRoom,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    existingTasks: List<Task>,
    customOnly: Boolean,
    select: (List<Task>) -> Unit,
) {
    // Example: for room r1 and tasks (r1,"Dust",custom=false), (r1,"Mop",custom=true),
    // (r2,"Sweep"), this gives {Dust, Mop} when customOnly is false, and {Mop} when it is true.
    // Tasks in r2 are never counted.
    val existing = existingTasks.filter { it.room == room.id && (!customOnly || it.custom) }.map { it.title }.toSet()
    // Suggestions are matched to existing tasks by the title catalogTitle returns, not by template
    // key. A task with the same title hides the suggestion even if it was created some other way.
    val suggestions = templatesForRoom(room.icon).map { it to catalogTitle(it.key) }.filter { it.second !in existing }
    // The checked list stores template keys and survives configuration changes. Because it is
    // keyed on room.id, switching to another room starts with nothing checked.
    var checked by rememberSaveable(room.id) { mutableStateOf(emptyList<String>()) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // weight(1f, fill = false) lets a short list take only the height it needs. A long list is
        // capped and scrolls, so the add button always stays visible.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            suggestions.forEach { (template, title) ->
                TidyCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Checking adds the template key and unchecking removes it. The checkbox
                        // shows the checked state, so it only adds a key that is not already in
                        // the list.
                        AppCheckbox(template.key in checked, { on -> checked = if (on) checked + template.key else checked - template.key }, enabled, title)
                        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        // Shows the template's minutes with a literal "min" suffix.
                        Caption("${template.minutes} min")
                    }
                }
            }
        }
        AppButton(
            {
                // Only suggestions that are still shown and checked become tasks. A checked key
                // whose suggestion has since been hidden is ignored. Each task gets a fresh
                // "custom-" id from a random UUID, the room's id, and the template's minutes,
                // effort and frequency.
                select(
                    suggestions.filter { it.first.key in checked }.map { (template, title) ->
                        Task("custom-${UUID.randomUUID()}", room.id, title, template.minutes, template.effort, template.frequency, true)
                    },
                )
            },
            Modifier.fillMaxWidth(),
            enabled = enabled && checked.isNotEmpty(),
        ) { Text(stringResource(R.string.task_add_selected)) }
    }
}
