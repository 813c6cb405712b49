/*
 * Stores a room as a row of the rooms table; model() converts it to the domain TidyRoom with every
 * field except position.
 */
package com.zaldero.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zaldero.app.domain.TidyRoom

@Entity(tableName = "rooms")
data class RoomEntity(
    @PrimaryKey val id: String, val name: String, val icon: String,
    val custom: Boolean, val position: Int,
    @ColumnInfo(defaultValue = "home-default")
    val objectId: String = "home-default"
) {
    fun model() = TidyRoom(id, name, icon, custom, objectId)
}
