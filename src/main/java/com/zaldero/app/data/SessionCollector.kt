/*
 * Forwards sessions downstream: a null entity is emitted as null, and any other entity's json is
 * parsed by sessionFromJson before it is emitted.
 */
package com.zaldero.app.data

import com.zaldero.app.domain.Session
import kotlinx.coroutines.flow.FlowCollector

public class SessionCollector(
    private val downstream: FlowCollector<Session?>) : FlowCollector<SessionEntity?> {
  override suspend fun emit(value: SessionEntity?) {
    downstream.emit(if (value != null) sessionFromJson(value.json) else null)
  }
}
