/*
 * Lists the screens the home area can show.
 */
package com.zaldero.app.domain

enum class HomePage { OVERVIEW, ALL_TASKS, ROOM, HISTORY, SUMMARY }
