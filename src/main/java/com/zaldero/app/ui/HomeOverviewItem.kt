/*
 * Builds the home overview links from the current overview and statistics: the count of active
 * task ids, the count of history entries and weekStats.completed, plus whether premium full access
 * is on. Picking a link replaces homeLocation's value with a HomeLocation built from that link's
 * value.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zaldero.app.UiState
import com.zaldero.app.domain.CleaningStatistics
import com.zaldero.app.domain.HomeLocation
import com.zaldero.app.domain.HomeOverview

@Composable
internal fun LazyItemScope.HomeOverviewItem(
    overview: HomeOverview,
    weekStats: CleaningStatistics,
    homeLocation: MutableState<HomeLocation>,
    state: State<UiState>
) {
    HomeOverviewLinks(
        activeTasks = overview.activeTaskIds.size,
        history = overview.history.size,
        weekCompleted = weekStats.completed,
        premiumActive = state.value.premium.fullAccess,
        open = { homeLocation.value = HomeLocation(it) }
    )
}
