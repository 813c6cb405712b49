/*
 * Renders one bottom navigation entry for a pager-backed screen. It counts as selected when the
 * current page equals its name, and tapping it calls navigate, then resets the home location and
 * clears the settings section. The highlighted flag, not selection, drives the pill background and
 * icon tint, while the selected colours use the item defaults with a transparent indicator.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R
import com.zaldero.app.domain.HomeLocation

/**
 * Holds all inputs as constructor state; invoke must be called from a Composable, and rowScope
 * supplies the Row receiver that NavigationBarItem needs.
 */
internal class TidyNavigationBarItem(
    private val page: String,
    private val name: String,
    private val rowScope: androidx.compose.foundation.layout.RowScope,
    private val navigationScope: kotlinx.coroutines.CoroutineScope,
    private val pagerState: androidx.compose.foundation.pager.PagerState,
    private val pages: List<String>,
    private val homeLocation: androidx.compose.runtime.MutableState<com.zaldero.app.domain.HomeLocation>,
    private val settingsSection: androidx.compose.runtime.MutableState<SettingsSection?>,
    private val interaction: androidx.compose.foundation.interaction.MutableInteractionSource,
    private val highlighted: Boolean,
    private val icon: AppGlyph,
    private val navigationLabelSize: androidx.compose.ui.unit.TextUnit,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered against the scope, pager, page list, name and both
        // states, so it is only rebuilt when one of those changes.
        rowScope.NavigationBarItem(
        selected = page == name,
        onClick = remember(
            navigationScope,
            pagerState,
            pages,
            name,
            homeLocation,
            settingsSection,
        ) {
            {
                // navigate is a plain call here, so the resets below run as soon as it returns,
                // within the same click.
                navigate(
                    navigationScope,
                    pagerState,
                    pages,
                    name,
                )
                // Any tab tap, even on the already selected tab, discards nested home and settings
                // state by restoring a default HomeLocation and a null section.
                homeLocation.value = HomeLocation()
                settingsSection.value = null
            }
        },
        icon = {
            Box(
                modifier = androidx.compose.ui.Modifier
                    .size(58.dp, 38.dp)
                    .background(
                        if (highlighted) lilac.copy(alpha = 0.85f) else Color.Transparent,
                        RoundedCornerShape(22.dp),
                    ),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                // Tint follows highlighted rather than selected, and with a null
                // contentDescription the text label is the only accessible name.
                AppIcon(
                    glyph = icon,
                    contentDescription = null,
                    modifier = androidx.compose.ui.Modifier.size(24.dp),
                    tint = if (highlighted) purple else muted,
                )
            }
        },
        label = {
            val labelRes = when (name) {
                "Today" -> R.string.home_tab
                "Schedule" -> R.string.label_schedule
                else -> R.string.profile_tab
            }
            Text(
                text = androidx.compose.ui.res.stringResource(labelRes),
                fontSize = navigationLabelSize,
                maxLines = 2,
                minLines = 2,
                lineHeight = 12.sp,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = purple,
            selectedTextColor = purple,
            indicatorColor = Color.Transparent,
        ),
        interactionSource = interaction,
    )
    }
}
