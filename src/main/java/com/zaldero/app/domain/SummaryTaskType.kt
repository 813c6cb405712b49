/*
 * Pairs a title with an integer completed count.
 */
package com.zaldero.app.domain

data class SummaryTaskType(val title: String, val completed: Int)
