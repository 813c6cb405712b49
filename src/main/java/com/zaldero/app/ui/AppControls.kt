/*
 * Holds the app's shared look and a set of thin wrappers over Material 3 controls. The values read
 * through @Composable getters, such as Ink, AppColors.current and AppType.current, are recomputed
 * from MaterialTheme on each read, so they follow light, dark and dynamic themes without caching.
 * The wrappers fix the choices screens should not repeat: 16 dp rounded corners on buttons and
 * fields, minimum button heights, error tinting for destructive actions, and single-line ellipsis
 * for labels. They also pass every other argument straight through. The layout helpers TidyCard,
 * SectionCard and AppKeyValueWellRow stack background, panel and padding in a set order, so the
 * padding always sits inside the drawn surface.
 */
package com.zaldero.app.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldero.app.R

/** Outer padding of full pages, sheets and full-screen dialogs. */
val appPageInset = 20.dp

/** Rounded square used to clip room emblems. */
val iconShape = RoundedCornerShape(16.dp)

/**
 * The default Material 3 shape scale, with nothing overridden.
 */
val AppShapes = Shapes()

/** Gold used for achievement and completion highlights, the same in light and dark. */
val AchievementGold = Color(0xFFE0A526)

/** Main text colour on plan and premium cards. */
val Ink @Composable get() = MaterialTheme.colorScheme.onSurface

/** Warnings, such as a task that is not available now. */
val risk @Composable get() = MaterialTheme.colorScheme.error

/**
 * Only two spacing steps exist, md at 12 dp and xl at 24 dp.
 */
object spacing {
    val md = 12.dp
    val xl = 24.dp
}

/**
 * A plain holder with no equality defined, so each read of AppColors.current yields a new, unequal
 * instance.
 */
class AppColorTokens(val foreground: Color, val muted: Color)

/** Text colours of the current theme. */
object AppColors {
    /**
     * foreground tracks the theme's onBackground on every read, and muted is passed through
     * unchanged.
     */
    val current: AppColorTokens @Composable get() = AppColorTokens(MaterialTheme.colorScheme.onBackground, muted)
}

/**
 * A plain holder for the two text styles that AppType.current exposes.
 */
class AppTypeTokens(val body: TextStyle, val headline2: TextStyle)

/** Text styles of the current theme. */
object AppType {
    /**
     * body maps to bodyMedium and headline2 to headlineSmall of the current typography.
     */
    val current: AppTypeTokens @Composable get() = AppTypeTokens(MaterialTheme.typography.bodyMedium, MaterialTheme.typography.headlineSmall)
}

/** The line under the objects screens' titles. */
val objectIntro: String @Composable get() = stringResource(R.string.object_help)

/** List items drawn on a panel keep the panel's fill. */
val homelyListItemColors: ListItemColors @Composable get() = ListItemDefaults.colors(containerColor = Color.Transparent)

/** Borderless fields inside the composer card; the card and its dividers frame them. */
@Composable
fun composerFieldColors(): TextFieldColors = TextFieldDefaults.colors(
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = Color.Transparent,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
)

/**
 * tint defaults to LocalContentColor, so an icon placed inside a button or text row takes that
 * content's colour unless a tint is given.
 */
@Composable
fun AppIcon(
    glyph: AppGlyph,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    Icon(glyph.vector(), contentDescription, modifier, tint)
}

/**
 * Primary uses the standard filled colours, Secondary the tonal ones, and Destructive the error
 * pair.
 */
enum class AppButtonVariant { Primary, Secondary, Destructive }

/**
 * Large only raises the minimum height. Width and padding are unchanged.
 */
enum class AppButtonSize { Medium, Large }

@Composable
fun AppButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    variant: AppButtonVariant = AppButtonVariant.Primary,
    size: AppButtonSize = AppButtonSize.Medium,
    shape: Shape = RoundedCornerShape(16.dp),
    content: @Composable RowScope.() -> Unit,
) {
    val colors = when (variant) {
        AppButtonVariant.Primary -> ButtonDefaults.buttonColors()
        AppButtonVariant.Secondary -> ButtonDefaults.filledTonalButtonColors()
        // The error colour fills the container, with onError for text and icons so they stay
        // legible on it.
        AppButtonVariant.Destructive -> ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        )
    }
    // heightIn sets only a minimum, 56 dp for Large and 48 dp otherwise, so taller content still
    // grows the button. It is applied after the caller's modifier.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = if (size == AppButtonSize.Large) 56.dp else 48.dp),
        enabled = enabled,
        shape = shape,
        colors = colors,
        content = content,
    )
}

/**
 * Keeps a button label to one line and ends overflow with an ellipsis instead of wrapping.
 */
@Composable
fun AppButtonText(text: String) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
fun AppSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The arguments are positional (onClick, modifier, enabled, shape), so reordering parameters
    // here would bind them wrongly. The 16 dp corner matches AppButton's default.
    OutlinedButton(onClick, modifier, enabled, RoundedCornerShape(16.dp), content = content)
}

@Composable
fun AppTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Unlike the other button wrappers, this keeps TextButton's default shape.
    TextButton(onClick, modifier, enabled, content = content)
}

/** A text button that leads to another screen, such as "view all". */
@Composable
fun AppNavigationButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    TextButton(onClick) {
        content()
        // The 18 dp chevron always comes after the caller's content.
        AppIcon(AppGlyph.RIGHT, null, Modifier.size(18.dp))
    }
}

/** destructive tints the glyph in the error colour. */
@Composable
fun AppIconButton(
    glyph: AppGlyph,
    contentDescription: String?,
    enabled: Boolean,
    destructive: Boolean,
    onClick: () -> Unit,
) {
    IconButton(onClick, enabled = enabled) {
        // When destructive is false, the glyph keeps the surrounding content colour.
        AppIcon(glyph, contentDescription, tint = if (destructive) MaterialTheme.colorScheme.error else LocalContentColor.current)
    }
}

@Composable
fun AppFilledIconButton(icon: ImageVector, onClick: () -> Unit) {
    // Takes an ImageVector directly rather than an AppGlyph.
    FilledIconButton(onClick) { Icon(icon, null) }
}

@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    readOnly: Boolean = false,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    supportingText: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
) {
    // Forwards every argument and adds only the 16 dp corner. By default maxLines follows
    // singleLine: true gives 1, and false gives Int.MAX_VALUE, which means no limit.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        isError = isError,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = RoundedCornerShape(16.dp),
    )
}

@Composable
fun AppSearchField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Single line with a search glyph in front, and no label or placeholder.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        leadingIcon = { AppIcon(AppGlyph.SEARCH, null) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
    )
}

/** description names the box for screen readers when no label is merged with it. */
@Composable
fun AppCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean, description: String) {
    // The description is set on the checkbox's own semantics, so it is read even without visible
    // text beside it.
    Checkbox(checked, onCheckedChange, Modifier.semantics { contentDescription = description }, enabled)
}

@Composable
fun AppSwitch(
    title: String,
    description: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The text column takes weight 1f, so it fills whatever width the switch leaves. The 12 dp end
    // padding keeps long titles off the switch.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(description, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked, onCheckedChange, enabled = enabled)
    }
}

/** One segment per option; selected is the index of the chosen one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSegments(options: List<String>, selected: Int, onSelect: (Int) -> Unit, enabled: Boolean = true) {
    // itemShape(index, count) rounds only the outer ends of the first and last segments. With
    // three options and selected = 1, only the middle one is marked. A selected value outside the
    // list's indices marks none.
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = index == selected,
                onClick = { onSelect(index) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                enabled = enabled,
                label = { Text(option, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            )
        }
    }
}

/** A round mark, filled and checked when selected. */
@Composable
fun AppSelectionMark(selected: Boolean, modifier: Modifier = Modifier) {
    // A 24 dp circle. When selected, both its fill and border use purple; when not, it is
    // transparent with a muted 2 dp border.
    Box(
        modifier
            .size(24.dp)
            .background(if (selected) purple else Color.Transparent, CircleShape)
            .border(2.dp, if (selected) purple else muted, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The check is inset 3 dp and tinted onPrimary so it stands out against the filled circle.
        if (selected) AppIcon(AppGlyph.CHECK, null, Modifier.padding(3.dp), MaterialTheme.colorScheme.onPrimary)
    }
}

@Composable
fun Caption(text: String, modifier: Modifier = Modifier) {
    // Small muted text for secondary notes under other content.
    Text(text, modifier, color = muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun AppLabel(glyph: AppGlyph, @StringRes text: Int) {
    // Takes a string resource id rather than a String, and puts an 18 dp glyph 6 dp before the
    // text.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        AppIcon(glyph, null, Modifier.size(18.dp))
        Text(stringResource(text))
    }
}

/** A key on the left and its value on the right, on a tinted well. */
@Composable
fun AppKeyValueWellRow(keyPart: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The key takes weight 1f, which pushes the value to the end edge. A long key wraps rather
        // than squeezing the value.
        Text(keyPart, Modifier.weight(1f), color = muted)
        Text(value, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End)
    }
}

@Composable
fun TidyCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The order is fillMaxWidth, then homelyPanel, then padding, so the 16 dp sits inside the
    // panel. Children are spaced 12 dp apart.
    Column(
        modifier.fillMaxWidth().homelyPanel().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun SectionCard(padding: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) {
    // Like TidyCard but with caller-chosen padding and no spacing between children.
    Column(Modifier.fillMaxWidth().homelyPanel().padding(padding), content = content)
}

@Composable
fun ScreenTitle(@StringRes title: Int, content: @Composable ColumnScope.() -> Unit = {}) {
    // Any content given is stacked 6 dp under the title.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(stringResource(title), style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

@Composable
fun EmptyState(text: String) {
    // Centred, muted and padded 32 dp above and below, across the full width.
    Text(
        text,
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        color = muted,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun AppBackButton(onClick: () -> Unit, enabled: Boolean = true) {
    IconButton(onClick, enabled = enabled) {
        // The auto-mirrored arrow flips in right-to-left layouts, and the nav_back string labels
        // it for screen readers.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.nav_back))
    }
}

@Composable
fun AppHeaderRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, content = content)
}

/** A page title with an optional back button; a null onBack shows none. */
@Composable
fun AppPageHeader(title: String, onBack: (() -> Unit)? = null, backEnabled: Boolean = true) {
    AppHeaderRow {
        // The title takes weight 1f either way, so it stays at the start when there is no back
        // button.
        if (onBack != null) AppBackButton(onBack, backEnabled)
        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), style = MaterialTheme.typography.headlineSmall)
    }
}

@Composable
fun AppTopBarTitle(text: String) {
    // One line, with any overflow shown as an ellipsis.
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
}

/** A transparent top bar, so the screen's own background shows behind it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // The navigation icon is always a back button wired to onBack.
    TopAppBar(
        title = { AppTopBarTitle(title) },
        navigationIcon = { AppBackButton(onBack) },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
    )
}

/** Asks before a challenge starts over. */
@Composable
fun FinishDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside and Cancel both call onDismiss, while the confirm button calls only
    // onConfirm. The dialog stays on screen until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.challenge_reset_title)) },
        text = { Text(stringResource(R.string.challenge_reset_body)) },
        confirmButton = { AppTextButton(onConfirm) { Text(stringResource(R.string.challenge_reset)) } },
        dismissButton = { AppTextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
