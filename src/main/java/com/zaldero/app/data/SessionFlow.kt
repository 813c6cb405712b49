package com.zaldero.app.data

import com.zaldero.app.domain.Preferences as DomainPreferences
import com.zaldero.app.domain.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow. Each collect starts its own upstream collection and turns every preferences value
 * into a Session.
 */
internal class SessionFlow(private val upstream: Flow<DomainPreferences>) : Flow<Session> {
    override suspend fun collect(collector: FlowCollector<Session>) =
        upstream.collect(SessionFlowCollector(collector))
}
