package com.zaldero.app.data

import com.zaldero.app.domain.HomeObject

data class ObjectEntity(
    val id: String,
    val name: String,
    val selected: Boolean,
) {
    /**
     * Maps fields one-to-one onto HomeObject, in constructor order.
     */
    fun model() = HomeObject(id, name, selected)
}
