/*
 * Room row in the objects table. model() copies its id, name and selected flag into a HomeObject.
 */
package com.zaldero.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zaldero.app.domain.HomeObject

@Entity(tableName = "objects")
data class ObjectEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val selected: Boolean,
) {
    fun model() = HomeObject(id, name, selected)
}
