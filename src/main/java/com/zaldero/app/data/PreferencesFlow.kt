/*
 * Turns the raw DataStore preferences flow into domain preferences. Collecting it collects
 * upstream through a PreferencesMapCollector, which maps each snapshot using the repository's
 * keys.
 */
package com.zaldero.app.data

import androidx.datastore.preferences.core.Preferences
import com.zaldero.app.domain.Preferences as DomainPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesFlow(
    private val upstream: Flow<Preferences>,
    private val repository: TidyRepository,
) : Flow<DomainPreferences> {
    override suspend fun collect(collector: FlowCollector<DomainPreferences>) =
        upstream.collect(PreferencesMapCollector(collector, repository))
}
