package com.zaldero.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Row holding a persisted session as JSON. */
@Entity(tableName = "session")
data class SessionEntity(@PrimaryKey val id: Int = 0, val json: String)
