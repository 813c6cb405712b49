/*
 * Lists the fields a schedule list can be ordered by.
 */
package com.zaldero.app.domain

enum class ScheduleSort { CREATED, DUE, ROOM, TITLE }
