package com.zaldero.app.data

import com.zaldero.app.domain.Preferences as DomainPreferences
import com.zaldero.app.domain.Session
import kotlinx.coroutines.flow.FlowCollector

internal class SessionFlowCollector(
    private val downstream: FlowCollector<Session>
) : FlowCollector<DomainPreferences> {

    /**
     * Emits a Session for every preferences value, even when only unrelated fields changed.
     */
    override suspend fun emit(value: DomainPreferences) {
        downstream.emit(Session(
            showOnboarding = !value.onboardingDone,
            onboardingStep = value.onboardingStep,
            onboardingRoom = value.onboardingRoom,
        ))
    }
}
