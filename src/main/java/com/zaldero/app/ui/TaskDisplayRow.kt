/*
 * Wraps a task for display with an exiting flag, false by default.
 */
package com.zaldero.app.ui

import com.zaldero.app.domain.Task

data class TaskDisplayRow(val task: Task, val exiting: Boolean = false)
