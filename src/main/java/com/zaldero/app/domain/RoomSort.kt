/*
 * Three orderings; sortRooms switches its comparison metric on each.
 */
package com.zaldero.app.domain

enum class RoomSort { TITLE, CONDITION, AVAILABLE }
