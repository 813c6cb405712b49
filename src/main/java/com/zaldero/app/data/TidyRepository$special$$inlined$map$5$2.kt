package com.zaldero.app.data

import com.zaldero.app.domain.Session
import kotlinx.coroutines.flow.FlowCollector

public class SessionCollector<T>(
    private val downstream: FlowCollector<Session?>) : FlowCollector<SessionEntity?> {
  override suspend fun emit(`value`: SessionEntity?) {
    // A null entity is emitted as null without parsing, so downstream can tell that no session
    // exists.
    val mapped = (if (value != null) {
      val json = value.json
      sessionFromJson(json)
    } else {
      null
    })
    downstream.emit(mapped)
  }
}
