/*
 * Builds the Compose pieces of the Settings page: a dialog that edits the profile name and photo,
 * category cards that list each SettingsSection with a title, icon and subtitle, a toggle row, and
 * the bodies of the appearance, cleaning, language and help sections. Navigation and overlays run
 * through MutableState values the caller owns. SettingsPageHeader writes the parent section back
 * on Back, and SettingsPremium sets premiumInfoOpen, which SettingsOverlays reads to show the
 * premium or membership page. The busy state is passed down so these controls are disabled while
 * it is true. Theme and secure-screen changes go to TidyViewModel, while the language choice goes
 * straight to AppCompat.
 */
package com.zaldero.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat
import com.zaldero.app.R
import com.zaldero.app.TidyViewModel
import com.zaldero.app.UiState
import com.zaldero.app.domain.PremiumPlan
import com.zaldero.app.domain.premiumPreviewPrices
import com.zaldero.app.domain.premiumYearlyComparison
import java.util.Locale

@Composable
fun ProfileNameDialog(
    current: String,
    enabled: Boolean,
    close: () -> Unit,
    photoPath: String = "",
    changePhoto: ((Uri) -> Unit)? = null,
    save: (String) -> Unit,
) {
    // Keyed on current, so the draft resets whenever the caller passes a different name, and
    // otherwise survives configuration changes while the user edits.
    var name by rememberSaveable(current) { mutableStateOf(current) }
    // OpenDocument returns a null Uri when the user backs out of the picker; that case is ignored,
    // and so is any pick made when changePhoto is null.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) changePhoto?.invoke(uri) }
    // Back and outside taps do nothing while enabled is false, so the dialog stays open exactly as
    // long as its buttons are disabled; Save passes the filtered draft, not current.
    AlertDialog(
        onDismissRequest = { if (enabled) close() },
        confirmButton = { AppTextButton({ save(name) }, enabled = enabled) { AppLabel(AppGlyph.SAVE, R.string.action_save) } },
        dismissButton = { AppTextButton(close, enabled = enabled) { AppLabel(AppGlyph.CLOSE, R.string.action_cancel) } },
        title = { Text(stringResource(R.string.profile_edit_name), fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The avatar receives the draft name rather than current, so it is built from what
                // the field holds now.
                ProfileAvatar(photoPath, name, Modifier.size(76.dp).align(Alignment.CenterHorizontally))
                // The photo button exists only when a handler is given, and the picker offers only
                // image MIME types.
                if (changePhoto != null) {
                    AppTextButton(
                        { picker.launch(arrayOf("image/*")) },
                        enabled = enabled,
                    ) { AppLabel(AppGlyph.PLUS, R.string.profile_photo_change) }
                }
                // Example: pasting "Ann", a line break, then "Lee" leaves "AnnLee", and anything
                // past 30 characters is cut off.
                AppTextField(
                    value = name,
                    // Drops control characters and caps the name at 30 characters
                    onValueChange = { name = it.filterNot(Char::isISOControl).take(30) },
                    enabled = enabled,
                    singleLine = true,
                    label = { Text(stringResource(R.string.profile_name)) },
                )
                Text(
                    stringResource(R.string.profile_local_description),
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        },
    )
}

/**
 * Maps each section to its title resource; the when has no else branch, so a new SettingsSection
 * value will not compile until it gets a branch here and in both whens of SettingsCategory.
 */
@Composable
fun settingsTitle(section: SettingsSection): String =
    stringResource(
        when (section) {
            SettingsSection.VACATION -> R.string.vacation_title
            SettingsSection.PERSONALIZATION -> R.string.label_settings
            SettingsSection.CLEANING -> R.string.settings_cleaning
            SettingsSection.REMINDERS -> R.string.profile_notifications
            SettingsSection.APPEARANCE -> R.string.profile_appearance
            SettingsSection.LANGUAGE -> R.string.label_language
            SettingsSection.CHALLENGES -> R.string.challenges_title
            SettingsSection.ACHIEVEMENTS -> R.string.achievements_title
            SettingsSection.PRIVACY -> R.string.settings_privacy
            SettingsSection.HELP -> R.string.settings_help
        },
    )

@Composable
fun SettingsCategory(
    section: SettingsSection,
    open: () -> Unit,
) {
    // Icon and subtitle come from exhaustive whens, while the title comes from settingsTitle, so
    // the card and the page header always show the same text.
    val icon = when (section) {
        SettingsSection.VACATION -> AppGlyph.PAUSE
        SettingsSection.PERSONALIZATION -> AppGlyph.SETTINGS
        SettingsSection.CLEANING -> AppGlyph.CHECK
        SettingsSection.REMINDERS -> AppGlyph.BELL
        SettingsSection.APPEARANCE -> AppGlyph.BULB
        SettingsSection.LANGUAGE -> AppGlyph.LANGUAGE
        SettingsSection.CHALLENGES -> AppGlyph.TROPHY
        SettingsSection.ACHIEVEMENTS -> AppGlyph.STAR
        SettingsSection.PRIVACY -> AppGlyph.LOCK
        SettingsSection.HELP -> AppGlyph.INFO
    }
    val subtitle = stringResource(
        when (section) {
            SettingsSection.VACATION -> R.string.vacation_short
            SettingsSection.PERSONALIZATION -> R.string.profile_settings_description
            SettingsSection.CLEANING -> R.string.settings_cleaning_description
            SettingsSection.REMINDERS -> R.string.settings_reminders_description
            SettingsSection.APPEARANCE -> R.string.profile_appearance_description
            SettingsSection.LANGUAGE -> R.string.profile_language_description
            SettingsSection.CHALLENGES -> R.string.challenges_description
            SettingsSection.ACHIEVEMENTS -> R.string.achievements_description
            SettingsSection.PRIVACY -> R.string.settings_privacy_description
            SettingsSection.HELP -> R.string.settings_help_description
        },
    )
    SettingsCategoryCard(settingsTitle(section), subtitle, icon, open)
}

@Composable
fun SettingsCategoryCard(
    title: String,
    subtitle: String,
    icon: AppGlyph,
    open: () -> Unit,
) {
    // Surface with onClick makes the whole card one click target; its transparent color leaves the
    // background to the modifiers, and the shape repeats the 24 dp corners passed to homelyPanel.
    Surface(
        onClick = open,
        modifier = Modifier.fillMaxWidth().homelyPanel(RoundedCornerShape(24.dp)),
        shape = RoundedCornerShape(24.dp),
        color = Color.Transparent,
    ) {
        Row(
            Modifier.heightIn(min = 84.dp).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(accentBrush),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(icon, null, Modifier.size(24.dp), Color.White)
            }
            // weight(1f) gives the text all space between the fixed 44 dp badge and the chevron,
            // so long subtitles wrap instead of pushing the chevron off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = muted, fontSize = 12.sp, lineHeight = 16.sp)
            }
            AppIcon(AppGlyph.RIGHT, null, Modifier.size(20.dp), purple)
        }
    }
}

/**
 * checked is not held locally, so the switch only moves once the caller feeds back the saved value
 * through state.
 */
@Composable
fun SettingSwitch(
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean,
    save: (Boolean) -> Unit,
) {
    TidyCard {
        // The whole row is the toggle target with Role.Switch, and toggleable calls save with the
        // negated value, so tapping an on row calls save(false).
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = save,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(
                    description,
                    color = muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
            // onCheckedChange is null so the Switch only draws the state; a tap on it falls
            // through to the row, which calls save exactly once.
            Switch(checked = checked, onCheckedChange = null, enabled = enabled)
        }
    }
}

/** Heading above a group of settings rows. */
@Composable
internal fun SettingsHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 8.dp),
        color = purple,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * The Settings page title: the menu title at the top level, otherwise the section title with a
 * back button that returns to the section's parent.
 */
@Composable
internal fun SettingsPageHeader(section: SettingsSection?, settingsSection: MutableState<SettingsSection?>) {
    // A null section means the top-level menu is showing.
    if (section == null) {
        AppPageHeader(stringResource(R.string.profile_tab))
    } else {
        // Back writes the section's parent into the shared state, which then shows that section,
        // or the menu when the parent is null.
        AppPageHeader(settingsTitle(section), onBack = { settingsSection.value = section.parent })
    }
}

/** Members see their membership card, everyone else the upsell banner; both open premium info. */
@Composable
internal fun SettingsPremium(premiumInfoOpen: MutableState<Boolean>, state: State<UiState>, busy: State<Boolean>) {
    // Both branches only set the flag; SettingsOverlays reads it and opens the matching
    // full-screen page.
    if (state.value.premium.showMembership) {
        PremiumMembershipCard(enabled = !busy.value) { premiumInfoOpen.value = true }
    } else {
        SettingsPremiumBanner(enabled = !busy.value) { premiumInfoOpen.value = true }
    }
}

/** The stored theme names, in the order of the segments. */
private val themeNames = listOf("system", "light", "dark")

@Composable
internal fun AppearanceSettings(viewModel: TidyViewModel, state: State<UiState>, busy: State<Boolean>) {
    TidyCard {
        Text(stringResource(R.string.label_theme), fontWeight = FontWeight.SemiBold)
        // The labels must stay in the order of themeNames, because onSelect turns the segment
        // index straight into a stored name.
        AppSegments(
            listOf(
                stringResource(R.string.system_theme),
                stringResource(R.string.label_light),
                stringResource(R.string.label_dark),
            ),
            selected = themeNames.indexOf(state.value.preferences.theme).coerceAtLeast(0),
            onSelect = { viewModel.theme(themeNames[it]) },
            enabled = !busy.value,
        )
    }
}

@Composable
internal fun AppearanceSettingsExtra(viewModel: TidyViewModel, state: State<UiState>, busy: State<Boolean>) {
    // remember keyed on viewModel keeps one bound function reference, so the same save instance is
    // passed on every recomposition until the view model changes.
    SettingSwitch(
        title = stringResource(R.string.secure_screen),
        description = stringResource(R.string.secure_screen_description),
        checked = state.value.preferences.secureScreen,
        enabled = !busy.value,
        save = remember(viewModel) { viewModel::secureScreen },
    )
}

@Composable
internal fun LazyItemScope.CleaningSettings(viewModel: TidyViewModel, state: State<UiState>, busy: State<Boolean>) {
    // Stacks the two cleaning toggles 12 dp apart; both receive the same view model, state and
    // busy flag.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OnlyAvailableSwitch(viewModel, state, busy)
        MascotAnimationsSwitch(viewModel, state, busy)
    }
}

/** The languages the app ships, as listed in res/xml/locales_config.xml. */
private val appLanguages = listOf("en")

/**
 * An empty tag follows the device language. The choice is stored by AppCompat, which recreates
 * the activity in the new language.
 */
@Composable
internal fun LanguageSettings(busy: State<Boolean>) {
    // Read once when this enters composition; toLanguageTags gives a comma-separated list, and an
    // empty string when no app locale is set.
    var current by remember { mutableStateOf(AppCompatDelegate.getApplicationLocales().toLanguageTags()) }
    TidyCard {
        (listOf("") + appLanguages).forEach { tag ->
            val selected = if (tag.isEmpty()) current.isEmpty() else current.substringBefore(',') == tag
            // The empty tag leads the list as the system-default row and is selected only when no
            // locale is set; other rows compare only the first tag, so "en,fr" marks the en row.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(
                        selected = selected,
                        enabled = !busy.value,
                        role = Role.RadioButton,
                    ) {
                        // current is set first so the mark moves at once; the AppCompat call then
                        // stores and applies the choice.
                        current = tag
                        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AppSelectionMark(selected)
                Text(
                    if (tag.isEmpty()) {
                        stringResource(R.string.label_system_default)
                    } else {
                        // Each language is named in its own locale, with the first letter
                        // title-cased by that locale's rules, so "en" shows "English".
                        Locale.forLanguageTag(tag).let { locale ->
                            locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) }
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
internal fun HelpSettings(busy: State<Boolean>) {
    // Only AboutSettings receives the busy flag; the contact category is built without one.
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        AboutSettings(enabled = !busy.value)
        ContactSettingsCategory()
    }
}

/**
 * The full-screen views the Settings page opens: the profile while profileOpen is set, and the
 * premium page (the membership page for members) while premiumInfoOpen is set.
 */
@Composable
internal fun SettingsOverlays(
    state: State<UiState>,
    busy: State<Boolean>,
    viewModel: TidyViewModel,
    profileOpen: MutableState<Boolean>,
    premiumInfoOpen: MutableState<Boolean>,
) {
    // The two flags are checked separately, so when both are true both overlays are composed, the
    // premium one after the profile.
    if (profileOpen.value) {
        ProfilePage(state.value, busy.value, viewModel) { profileOpen.value = false }
    }
    if (premiumInfoOpen.value) {
        // One close lambda clears the flag for the membership screen, the dialog and the premium
        // content alike.
        val close = { premiumInfoOpen.value = false }
        if (state.value.premium.showMembership) {
            PremiumMembershipScreen(close)
        } else {
            // The plan choice starts at YEARLY and survives configuration changes; since it sits
            // inside the if, it is forgotten when the page closes and reopens at YEARLY.
            val selected = rememberSaveable { mutableStateOf(PremiumPlan.YEARLY) }
            AppFullscreenDialog(close) {
                // The !! requires premiumYearlyComparison to return non-null for
                // premiumPreviewPrices; a null there throws a NullPointerException when the page
                // opens.
                PremiumScreenContent(
                    close = close,
                    selected = selected,
                    prices = premiumPreviewPrices,
                    regionLocale = Locale.getDefault(),
                    yearlyComparison = premiumYearlyComparison(premiumPreviewPrices)!!,
                )
            }
        }
    }
}
